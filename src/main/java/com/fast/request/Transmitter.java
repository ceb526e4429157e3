/*
 * Static entry points that create stream executors over either the HttpUrlRequest or OKUrlRequest
 * transport, and wrap a request in an executor running on a ThreadScheduler. They also build
 * interface implementations through an EntityBuilder driven by an executor creator. The overloads
 * that take a StreamConvertBuilder make a fresh HTTP executor with that converter each time the
 * creator runs. XORSecurity supplies matching encrypt and decrypt stream wrappers.
 */
package com.fast.request;

import com.fast.IObjectCreator;
import com.fast.request.executors.Executor;
import com.fast.request.executors.StreamExecutor;
import com.fast.request.requests.HttpUrlRequest;
import com.fast.request.requests.OKUrlRequest;
import com.fast.schedules.ThreadScheduler;

import java.io.IOException;
import java.io.InputStream;

public class Transmitter {
    public static final Security XOR(String key) {
        return new XORSecurity(key);
    }

    /**
     * No-op injector, used by the two-argument build overload.
     */
    public static EntityBuilder.EntityInjector Empty = new EntityBuilder.EntityInjector() {
        @Override
        public void onInject() {
        }
    };

    public static class XORSecurity implements Security {
        private byte[] key;

        public XORSecurity(String key) {
            // Key bytes use the platform default charset.
            this.key = key.getBytes();
        }

        @Override
        public Encrypt getEncrypt() {
            // Each call returns a fresh wrapper whose position counter starts at zero.
            return in -> new InputStream() {
                int index = 0;

                @Override
                public int read() throws IOException {
                    int value = in.read();
                    if (value != -1) {
                        // The index is incremented before use, so with a 3-byte key the first byte
                        // is XORed with key[1], then key[2], then key[0], and so on.
                        return value ^ key[++index % key.length];
                    }
                    return value;
                }
            };
        }

        @Override
        public Decrypt getDecrypt() {
            return in -> new InputStream() {
                int index = 0;

                @Override
                public int read() throws IOException {
                    int read = in.read();
                    // Walks the same index sequence as encryption, and XOR undoes itself, so
                    // decrypting the encrypted stream gives back the original bytes.
                    if (read != -1) return read ^ key[++index % key.length];
                    return -1;
                }
            };
        }
    }

    public static StreamExecutor http(String url) {
        return new StreamExecutor(new HttpUrlRequest(url));
    }

    public static StreamExecutor http() {
        return new StreamExecutor(new HttpUrlRequest());
    }

    public static StreamExecutor ok(String url) {
        return new StreamExecutor(new OKUrlRequest(url));
    }

    public static StreamExecutor ok() {
        return new StreamExecutor(new OKUrlRequest());
    }

    public static <T, R> Executor<T, R> executor(Request<T, R> request) {
        // Each executor gets its own new ThreadScheduler.
        return new Executor<T, R>(request, new ThreadScheduler());
    }

    public static EntityBuilder builder(IObjectCreator<Executor> creator) {
        EntityBuilder builder = new EntityBuilder.InterfaceBuilder();
        builder.creator(creator);
        return builder;
    }

    public static <T> T build(IObjectCreator<Executor> creator,
                              Class<T> inter,
                              EntityBuilder.EntityInjector injector) throws RequestException {
        return builder(creator).build(inter, injector);
    }

    public static <T> T build(Request.StreamConvertBuilder builder, Class<T> inter) throws RequestException {
        return build(builder, inter, Empty);
    }

    public static <T> T build(Request.StreamConvertBuilder builder,
                              Class<T> inter, EntityBuilder.EntityInjector injector) throws RequestException {
        // Each call of this creator builds a new HTTP executor with the same converter builder.
        return builder(() -> {
            StreamExecutor executor = Transmitter.http();
            executor.converter(builder);
            return executor;
        }).build(inter, injector);
    }

}
