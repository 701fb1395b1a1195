/*
 * Tests FileUtil's class-path scanning: listing .class files under a folder, listing matching
 * entries inside a jar named by a nested BOOT-INF path, building the default list from the context
 * class loader, and picking loaded classes by the full name of a runtime annotation. Two tests
 * compare the process's open file descriptor count before and after a scan, so they need a JVM
 * that exposes UnixOperatingSystemMXBean. Every test that writes files puts them under a
 * JUnit-managed temporary directory.
 */
package cn.norroto.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.sun.management.UnixOperatingSystemMXBean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {
    @Tag("marked")
    static class Marked {
    }

    /**
     * JUnit injects a fresh directory here for each test and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    @Test
    void mainPrintsEveryClassOfTheClassPathRoot() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        long open = openFiles();
        try {
            cn.norroto.util.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Using "<=" tolerates descriptors closed elsewhere meanwhile; a stream left open per
        // class file would raise the count.
        assertTrue(openFiles() <= open, "a class file is left open");
        // \R matches any line break, so the split works whatever separator println used.
        List<String> lines = Arrays.asList(buf.toString().split("\\R"));
        assertTrue(lines.contains(FileUtilTest.class.getName()), lines.toString());
        // A nested class is listed by its binary name, with "$" before the inner name.
        assertTrue(lines.contains("cn.norroto.util.FileUtilTest$Marked"), lines.toString());
    }

    @Test
    void getClassByAnnotionMatchesRuntimeAnnotationByFullName() {
        long open = openFiles();
        List<Class> found = FileUtil.getClassByAnnotion(Tag.class.getName());
        assertTrue(openFiles() <= open, "a class file is left open");
        assertTrue(found.contains(Marked.class));
        assertFalse(found.contains(FileUtilTest.class));
        // The bare simple name finds nothing, because matching uses the full name.
        assertTrue(FileUtil.getClassByAnnotion("Tag").isEmpty());
    }

    @Test
    void getDirURLListsClassFilesOnlyAndOnlyForFolders() throws Exception {
        Path clazz = Files.createDirectories(tmp.resolve("a/b")).resolve("C.class");
        Files.write(clazz, new byte[]{1});
        Files.write(tmp.resolve("d.txt"), new byte[]{2});
        // The nested C.class is found while d.txt is skipped; a path to a file rather than a
        // folder gives an empty list.
        assertEquals(Collections.singletonList(clazz.toUri().toURL()), FileUtil.getDirURL(tmp.toString()));
        assertTrue(FileUtil.getDirURL(clazz.toString()).isEmpty());
    }

    @Test
    void getJarUrlReadsBootStylePathInsideJar() throws Exception {
        // The space in the folder name stays encoded as %20 in the raw path, so the expected URL
        // checks that getJarUrl keeps it that way.
        Path jar = Files.createDirectories(tmp.resolve("a b")).resolve("x.jar");
        byte[] bytes = {3, 4, 5};
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            put(out, "BOOT-INF/classes/a/B.class", bytes);
            put(out, "BOOT-INF/lib/c.jar", new byte[]{6});
            put(out, "readme.txt", new byte[]{7});
        }
        String path = jar.toUri().getRawPath();
        // Of the three entries, only a/B.class lies under BOOT-INF/classes and ends with ".class".
        List<URL> urls = FileUtil.getJarUrl("file:" + path + "!/BOOT-INF/classes!/", ".class");
        assertEquals(1, urls.size());
        assertEquals("jar:file:" + path + "!/BOOT-INF/classes/a/B.class", urls.get(0).toString());
        // Opening the returned URL proves it resolves to the entry's own bytes.
        try (InputStream in = urls.get(0).openStream()) {
            assertArrayEquals(bytes, IOUtils.toByteArray(in));
        }
        assertTrue(FileUtil.getJarUrl(tmp.toString(), ".class").isEmpty());
    }

    @Test
    void getDefaultURLFindsClassPathFolderWithSpaceInItsPath() throws Exception {
        Path clazz = Files.write(Files.createDirectories(tmp.resolve("a b")).resolve("C.class"), new byte[]{1});
        URL[] path = {tmp.resolve("a b").toUri().toURL(), where(FileUtil.class), where(FileUtils.class)};
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // With a null parent, FileUtil is loaded again from only these three locations, so
        // getDefaultURL sees this class path through the context loader.
        try (URLClassLoader loader = new URLClassLoader(path, null)) {
            Thread.currentThread().setContextClassLoader(loader);
            Object urls = loader.loadClass(FileUtil.class.getName()).getMethod("getDefaultURL").invoke(null);
            assertEquals(Collections.singletonList(clazz.toUri().toURL()), urls);
        } finally {
            // Restores the caller's loader even if the reflective call throws.
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    private static long openFiles() {
        // The cast fails with ClassCastException on platforms without Unix file descriptors.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    private static URL where(Class<?> c) {
        // Gives the folder or jar the class was loaded from.
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    private static void put(JarOutputStream out, String name, byte[] data) throws Exception {
        out.putNextEntry(new JarEntry(name));
        out.write(data);
        out.closeEntry();
    }
}
