/*
 * Resolves an optional command-line location to a Spring Resource through a RemoteResource backed
 * by DefaultResourceLoader, prints the resource's description and readability, and then prints its
 * content as UTF-8 text. With no argument, it first writes a temporary file and uses its file:
 * URI.
 */
package org.springframework.ingest.resource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;

/** Example: a RemoteResource that resolves file:, classpath: and URL strings; reads the resolved resource. */
public class RemoteResourceExample {

    public static void main(String[] args) throws Exception {
        // Resolution follows DefaultResourceLoader: classpath: goes to the class path, URL forms
        // such as file: or http: become URL resources, and other strings become
        // class-path-relative paths.
        RemoteResource remote = new DefaultResourceLoader()::getResource;
        String input = args.length > 0 ? args[0] : null;
        if (input == null) {
            // The temp file gives the example something readable, and toURI turns it into a file:
            // URL string.
            File file = File.createTempFile("remote-resource", ".txt");
            file.deleteOnExit();
            Files.write(file.toPath(), "hello from a resource".getBytes(StandardCharsets.UTF_8));
            input = file.toURI().toString();
        }
        Resource resource = remote.getResource(input);
        System.out.println(input + " -> " + resource.getDescription() + ", readable=" + resource.isReadable());
        // This is opened even when readable=false was printed, in which case getInputStream
        // throws. The try block closes the stream.
        try (InputStream in = resource.getInputStream()) {
            System.out.println(StreamUtils.copyToString(in, StandardCharsets.UTF_8));
        }
    }
}
