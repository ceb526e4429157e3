package com.fast.data.store;

import com.fast.tool.Template;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Scripts read from the .sql files of a folder, each named by its file name without the
 * extension, e.g. UserDao.find for UserDao.find.sql; scripts() lists them in name order.
 */
public class ScriptManager
{
    private final Map<String, String> _scripts = new TreeMap<>();

    public ScriptManager(File dir) throws IOException
    {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".sql"));
        if (files == null)
        {
            throw new IOException("not a folder " + dir);
        }
        for (File file : files)
        {
            String name = file.getName();
            _scripts.put(name.substring(0, name.length() - 4), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    public Iterable<String> scripts()
    {
        return _scripts.keySet();
    }

    public String script(String name)
    {
        return _scripts.get(name);
    }

    public Template templete(String name) throws ScriptException
    {
        String script = script(name);
        if (script == null)
        {
            throw new ScriptException("script not found " + name);
        }
        return Template.compile(script);
    }
}
