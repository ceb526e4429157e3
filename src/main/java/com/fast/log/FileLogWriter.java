/*
 * Appends each formatted log line to the file named by the log's "logFile" option, or to standard
 * output when no path is set. The path goes through String.format with the current Date, so a
 * pattern such as %tF in it names a new file each day. write compares the resolved path with _last
 * and reopens through initWriter when they differ. attach must run first: it stores the log used
 * to read options and starts the looper that write hands each line to.
 */
package com.fast.log;

import com.fast.MessageLooper;
import com.fast.tool.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class FileLogWriter implements Log.LogWriter {

    private Writer _writer;
    /**
     * Holds the path of the open file. It starts as "" so that the first non-null path counts as a
     * change.
     */
    private String _last = "";
    private Log _log;
    private MessageLooper _looper;

    private String getFormatPath() {

        String path = _log.config("logFile", null);

        if (path != null) {
            path = String.format(path, new Date());
        }

        return path;
    }

    private synchronized void initWriter() {

        String path = getFormatPath();

        if (path == null) {
            // With no logFile, output goes to the console through an OutputStreamWriter. write's
            // instanceof check relies on this to skip echoing the line a second time.
            _writer = new OutputStreamWriter(System.out);
            return;
        }

        if (_writer == null || !_last.equals(path)) {

            _last = path;

            File file = new File(path);

            try {

                if (!file.exists()) {

                    IO.create(file);
                }

                FileOutputStream out = new FileOutputStream(file, true);
                FileChannel channel = out.getChannel();
                Charset charset = Charset.forName("utf-8");
                // Encodes each chunk as UTF-8 and writes it straight to the appending channel.
                // flush and close act on the underlying stream.
                _writer = new Writer() {
                    @Override
                    public void write(@NotNull char[] chars, int offset, int length) throws IOException {
                        channel.write(charset.encode(CharBuffer.wrap(chars, offset, length)));
                    }

                    @Override
                    public void flush() throws IOException {
                        out.flush();
                    }

                    @Override
                    public void close() throws IOException {
                        out.close();
                    }
                };
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An IOException while opening drops through to here, and lines then go to the console.
        _writer = new OutputStreamWriter(System.out);
    }

    @Override
    public void write(int level, String msg) {

        // The path is resolved on each write, so a date change opens the new day's file.
        String path = getFormatPath();
        if (_writer == null || path != null && !path.equals(_last)) {
            initWriter();
        }

        // The "print" option, true by default, also echoes each file line to the console.
        final boolean isPrint = _log.config("print", true);

        _looper.run(() -> {
            try {

                _writer.write(msg + "\r\n");
                _writer.flush();
                // The console writer, used without a log file, has shown the line already.
                if (isPrint && !(_writer instanceof OutputStreamWriter)) {
                    System.out.println(msg);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void attach(Log log) {

        _log = log;

        _looper = MessageLooper.thread(1);

        _looper.loop();
    }

}
