/*
 * Finds compiled classes under the context class loader's root resource location, whether that is
 * a directory or a path inside a jar, and loads them. getDefaultURL merges the URLs from getDirURL
 * and getJarUrl. getDefaultClass and getClassByAnnotion read each URL's bytes with Javassist to
 * get the class name, and the latter keeps only classes with a matching runtime-visible
 * annotation. One shared loader supplies the root and loads every class. A failure on one URL is
 * printed and skipped.
 */
package cn.norroto.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.annotation.Annotation;

import org.apache.commons.io.FileUtils;

public class FileUtil {
    /**
     * Captured once, when FileUtil is initialised, from whichever thread triggers it; later
     * changes to a thread's context loader are not seen.
     */
    private static ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    public static List<URL> getDefaultURL() {
        List<URL> rets = new ArrayList<URL>();
        // 获取默认类的路径
        String defaultPath = classLoader.getResource("").getPath();
        // 从class和jar中获取class文件路径
        rets.addAll(getDirURL(URI.create(defaultPath).getPath()));
        // Usually only one source contributes: a directory path has no ".jar", so getJarUrl
        // returns empty, and a jar path is not a directory, so getDirURL returns empty.
        rets.addAll(getJarUrl(defaultPath, ".class"));
        return rets;
    }


    public static List<URL> getDirURL(String defaultDirPath) {
        List<URL> rets = new ArrayList<URL>();
        File defaultDir = new File(defaultDirPath);
        if (defaultDir.isDirectory()) {
            // Recursive walk; the extension is matched without its dot.
            Collection<File> listFiles = FileUtils.listFiles(defaultDir, new String[]{"class"}, true);
            for (File file : listFiles) {
                try {
                    rets.add(file.toURI().toURL());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            return rets;
        } else {
            return rets;
        }
    }

    public static List<URL> getJarUrl(String defaultDirPath, String suffix) {
        List<URL> ret = new ArrayList<URL>();
        if (!defaultDirPath.contains(".jar")) {
            return ret;
        }
        if (defaultDirPath.startsWith("file:/")) {
            // Strips "file:" but keeps the leading slash, e.g. "file:/app/a.jar!/x" becomes
            // "/app/a.jar!/x".
            defaultDirPath = defaultDirPath.substring(5);
        }
        String originJarPath = defaultDirPath.substring(0, defaultDirPath.lastIndexOf(".jar")+4);
        // Skips the "!/" after the jar name and drops any further "!", e.g.
        // "/app/a.jar!/BOOT-INF/classes!/" gives "BOOT-INF/classes/", the prefix entries must
        // start with.
        String commonPath = defaultDirPath.substring(originJarPath.length() + 2).replace("!", "");
        defaultDirPath = originJarPath + "!/";
        // A path like "C:/a.jar!/" has no leading slash and gets "jar:file:/"; "/app/a.jar!/" gets
        // "jar:file:".
        if (!defaultDirPath.startsWith("/")) {
            defaultDirPath = "jar:file:/" + defaultDirPath;
        } else {
            defaultDirPath = "jar:file:" + defaultDirPath;
        }

        if (!defaultDirPath.endsWith("!/")) {
            defaultDirPath = defaultDirPath.substring(0, defaultDirPath.lastIndexOf(".jar") + 4) + "!/";
        }
        try (JarFile jarFile = new JarFile(URI.create(originJarPath).getPath())) {
            URL jarFileURL = URI.create(defaultDirPath).toURL();
            Enumeration<JarEntry> entryEnumeration = jarFile.entries();
            while (entryEnumeration.hasMoreElements()) {
                JarEntry jarEntry = entryEnumeration.nextElement();
                if (jarEntry.getName().startsWith(commonPath) &&
                        jarEntry.getName().endsWith(suffix)) {
                    // Resolving the entry name against the "jar:...!/" base gives a URL whose
                    // openStream reads that entry.
                    ret.add(new URL(jarFileURL, jarEntry.getName()));
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static List<Class> getDefaultClass() {
        List<Class> rets = new ArrayList<Class>();
        List<URL> urls = getDefaultURL();
        for (URL url : urls) {
            // The bytes are parsed without defining a class, and loadClass then loads it by the
            // name found in the file.
            try (DataInputStream in = new DataInputStream(url.openStream())) {
                ClassFile classFile = new ClassFile(in);
                String clazzName = classFile.getName();
                Class clazz = classLoader.loadClass(clazzName);
                rets.add(clazz);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return rets;
    }

    public static List<Class> getClassByAnnotion(String annotationName) {
        List<Class> rets = new ArrayList<Class>();
        List<URL> urls = getDefaultURL();
        for (URL url : urls) {
            try (DataInputStream in = new DataInputStream(url.openStream())) {
                ClassFile classFile = new ClassFile(in);
                // Only class-level annotations kept at runtime appear here, and getTypeName gives
                // the fully qualified name, so annotationName must be qualified too.
                AnnotationsAttribute annotationsAttribute = (AnnotationsAttribute) classFile.getAttribute(AnnotationsAttribute.visibleTag);
                if (annotationsAttribute == null) {
                    continue;
                }
                for (Annotation annotation : annotationsAttribute.getAnnotations()) {
                    if (annotation.getTypeName().equals(annotationName)) {
                        String clazzName = classFile.getName();
                        Class clazz = classLoader.loadClass(clazzName);
                        rets.add(clazz);
                        // Stops after the first match so a class is added once.
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return rets;
    }
}
