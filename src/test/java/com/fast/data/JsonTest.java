/*
 * Checks Transverter's walk over a JSON tree, the key renaming done by JsonkeyApplier, and a
 * Config built from a JSON provider placed before a properties provider.
 */
package com.fast.data;

import com.fast.Config;
import com.fast.data.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JsonTest
{
    @Test
    void transverterWalksAndRenamesJsonKeys() throws Exception
    {
        JSONObject json = new JSONObject("{\"a\":{\"b\":1,\"c\":[{\"d\":2}]},\"e\":\"x\"}");
        List<Object> paths = new ArrayList<>();
        new Transverter().transform(new Transverter.JsonSource(json), entry -> paths.add(entry.getPath()));
        // Children come before their parents, keys in insertion order, and array elements are
        // marked by #index.
        assertEquals(List.of("/a/b", "/a/c#0/d", "/a/c", "/a", "/e"), paths);
        // The applier renames the key at path /a/b to "B" and keeps its value.
        new Transverter().transform(new Transverter.JsonSource(json), new Transverter.JsonkeyApplier(new JSONObject("{\"/a/b\":\"B\"}")));
        assertEquals(1, json.optJSONObject("a").optInt("B", 0));
        assertNull(json.optJSONObject("a").opt("b"));
    }

    @Test
    void configReadsAJsonLayerOverProperties() throws Exception
    {
        // The first provider wins on shared keys: url comes from JSON, user only from properties,
        // and child("db") reads the nested JSON object.
        Config config = Config.from(new Config.ConfigProvider[]{
                Config.Factory.json("json", new ByteArrayInputStream("{\"url\":\"json-url\",\"db\":{\"name\":\"main\"}}".getBytes())),
                Config.Factory.properties("props", new ByteArrayInputStream("url=props-url\nuser=sa\n".getBytes()))});
        assertEquals("json-url", config.value("url", "none"));
        assertEquals("sa", config.value("user", "none"));
        assertEquals("none", config.value("pass", "none"));
        assertEquals("main", config.child("db").value("name", "none"));
    }
}
