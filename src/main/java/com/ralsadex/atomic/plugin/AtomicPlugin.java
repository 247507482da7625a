package com.ralsadex.atomic.plugin;

import com.ralsadex.atomic.plugin.transform.AtomicClassVisitor;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.tasks.compile.JavaCompile;
import org.objectweb.asm.ClassReader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Runs the visitors over every class that a JavaCompile task wrote, right after it compiles;
 * an exception from a visitor fails the task.
 */
public class AtomicPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        // doLast runs after compilation, so the class files exist; withType also reaches
        // JavaCompile tasks added later.
        project.getTasks().withType(JavaCompile.class, task -> task.doLast(t -> {
            // getGroup returns Object, so it is turned into text before being handed to each
            // visitor.
            String packageName = String.valueOf(project.getGroup());
            // Walks the whole output tree, so classes left there from earlier builds are visited
            // too.
            for (File file : project.fileTree(task.getDestinationDir())) {
                if (!file.getName().endsWith(".class")) {
                    continue;
                }
                try {
                    new ClassReader(Files.readAllBytes(file.toPath())).accept(new AtomicClassVisitor(packageName), 0);
                } catch (IOException e) {
                    // Actions cannot throw checked exceptions; wrapping fails the task.
                    throw new UncheckedIOException(e);
                }
            }
        }));
    }
}
