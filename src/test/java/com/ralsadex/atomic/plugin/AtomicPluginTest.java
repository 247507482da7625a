/*
 * Tests the plugin's post-compile scan. Each test copies chosen fixture class files into a fresh
 * project's compileJava output, runs only the action the plugin appended, and captures standard
 * error. A Thread creation or a Storage file path must throw with the class and method named.
 * OkHttpClient creations must only log, and other file paths log nothing. onClickCard logic warns
 * only in a direct AbstractCardService subclass.
 */
package com.ralsadex.atomic.plugin;

import com.ralsadex.atomic.service.AbstractCardService;

import org.gradle.api.Project;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AtomicPluginTest {

    static class NewThread {
        void start() {
            new Thread();
        }
    }

    static class NewClients {
        void client() {
            new OkHttpClient();
        }

        void builder() {
            new OkHttpClient.Builder();
        }
    }

    /**
     * The upper-case Storage segment is still expected to fail the check.
     */
    static class StorageFile {
        void open() {
            new File("/Storage/emulated/0/a.txt");
        }
    }

    /**
     * Each of these should pass silently: another root, an empty path, and an sdcard path passed
     * through String.valueOf rather than as a literal.
     */
    static class OtherFiles {
        void open() {
            new File("/data/a.txt");
            new File("");
            new File(String.valueOf("/sdcard/a.txt"));
        }
    }

    static class Card extends AbstractCardService {
        public void onClickCard() {
            int clicks = 1;
            clicks++;
        }
    }

    /**
     * An empty body compiles to a bare return, which must not warn.
     */
    static class ReturnOnlyCard extends AbstractCardService {
        public void onClickCard() {
        }
    }

    /**
     * Extends Card rather than AbstractCardService, so its logic should not warn.
     */
    static class DeepCard extends Card {
        @Override
        public void onClickCard() {
            int clicks = 1;
        }
    }

    @Test
    public void newThreadFailsNamingClassAndMethod() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> check(NewThread.class));
        assertTrue(e.getMessage().contains("[use TaskManager]"));
        assertTrue(e.getMessage().contains(">>> Source From: " + NewThread.class.getName() + "#start"));
    }

    @Test
    public void okHttpClientAndBuilderLogSuggestionAndGoOn() throws Exception {
        String log = check(NewClients.class);
        for (String method : new String[]{"#client", "#builder"}) {
            assertTrue(log.contains(NewClients.class.getName() + method + " 中创建了 OkHttpClient 对象"));
        }
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts matches:
        // "a[use HttpCore]b[use HttpCore]" gives 3 pieces, hence 2.
        assertEquals(2, log.split("\\[use HttpCore]", -1).length - 1);
    }

    @Test
    public void storageFileFailsInAnyCaseOtherPathsPass() throws Exception {
        RuntimeException e = assertThrows(RuntimeException.class, () -> check(StorageFile.class));
        assertTrue(e.getMessage().contains(">>> Source From: " + StorageFile.class.getName() + "#open"));
        assertEquals("", check(OtherFiles.class));
    }

    @Test
    public void onClickCardWithLogicWarnsOnceInDirectSubclassOnly() throws Exception {
        String log = check(Card.class);
        assertEquals(1, log.split("检测到onClickCard方法内有逻辑", -1).length - 1);
        assertTrue(log.startsWith(Card.class.getName() + "#onClickCard"));
        assertEquals("", check(ReturnOnlyCard.class, DeepCard.class));
    }

    /**
     * Puts the fixtures' class files where compileJava writes, runs the action the plugin added to it
     * and returns what was logged.
     */
    private static String check(Class<?>... fixtures) throws Exception {
        Project project = ProjectBuilder.builder().build();
        // Applying java creates compileJava, which both the plugin's withType hook and getByName
        // need.
        project.getPluginManager().apply("java");
        project.getPluginManager().apply("com.ralsadex.atomic");
        JavaCompile compile = (JavaCompile) project.getTasks().getByName("compileJava");
        for (Class<?> fixture : fixtures) {
            // For example, AtomicPluginTest$NewThread maps to
            // com/ralsadex/atomic/plugin/AtomicPluginTest$NewThread.class.
            String name = fixture.getName().replace('.', '/') + ".class";
            File target = new File(compile.getDestinationDir(), name);
            // Files.copy without options fails on an existing target, so every call builds a new
            // project.
            target.getParentFile().mkdirs();
            try (InputStream in = fixture.getClassLoader().getResourceAsStream(name)) {
                Files.copy(in, target.toPath());
            }
        }
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Log writes to System.err, so it is swapped for a UTF-8 buffer that also keeps the
        // Chinese text; finally restores it even when the action throws.
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            // The plugin's doLast sits last, so only the scan runs, not the real compilation.
            compile.getActions().get(compile.getActions().size() - 1).execute(compile);
        } finally {
            System.setErr(err);
        }
        return out.toString("UTF-8");
    }
}
