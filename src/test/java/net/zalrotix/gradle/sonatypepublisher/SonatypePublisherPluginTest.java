/*
 * JUnit tests that write a small Android library into a temporary folder, build it through
 * Example.project and check what the plugin set up after evaluation. Each library has one empty
 * Java file and one empty Kotlin file. It applies the Android library plugin and this plugin, and
 * puts the given lines just before the android block. The tests cover the release publication, the
 * failure when no version is set, the sources jar contents and which docs task the javadoc jar
 * uses.
 */
package net.zalrotix.gradle.sonatypepublisher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenArtifact;
import org.gradle.api.publish.maven.internal.publication.DefaultMavenPublication;
import org.gradle.api.tasks.bundling.AbstractArchiveTask;
import org.gradle.api.tasks.javadoc.Javadoc;
import org.jetbrains.dokka.gradle.DokkaTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SonatypePublisherPluginTest {
    @TempDir
    Path dir;

    private ProjectInternal library(String lines) throws Exception {
        for (String file : List.of("src/main/java/A.java", "src/main/kotlin/B.kt")) {
            Files.createDirectories(dir.resolve("lib/" + file).getParent());
            // Rewriting the same files lets one test call library twice in the same folder.
            Files.writeString(dir.resolve("lib/" + file), "");
        }
        Files.writeString(dir.resolve("lib/build.gradle"), "apply plugin: 'com.android.library'\n"
                + "apply plugin: 'net.zalrotix.gradle.sonatypepublisher'\n" + lines + "\nandroid { namespace 'a'; compileSdk 34 }");
        return Example.project(dir.resolve("lib").toFile());
    }

    @Test
    void versionedLibraryGetsAarPublicationWithSourcesAndJavadoc() throws Exception {
        Project project = library("version = '1.2'").evaluate();

        DefaultMavenPublication publication = (DefaultMavenPublication) project.getExtensions()
                .getByType(PublishingExtension.class).getPublications().getByName("release");
        // Checks that the publication takes the component named "default".
        assertEquals("default", publication.getComponent().get().getName());
        assertEquals("aar", publication.getPom().getPackaging());
        // Equality with a set of three means exactly these artifacts; the classifier-less AAR
        // shows as "null.aar".
        assertEquals(Set.of("null.aar", "sources.jar", "javadoc.jar"), publication.getArtifacts().stream()
                .map((MavenArtifact artifact) -> artifact.getClassifier() + "." + artifact.getExtension())
                .collect(Collectors.toSet()));
        // The name joins the project name "lib", taken from the folder, with the version 1.2.
        assertEquals("lib-1.2.aar", ((AbstractArchiveTask) project.getTasks().getByName("bundleReleaseAar"))
                .getArchiveFileName().get());
    }

    @Test
    void unversionedLibraryFailsToEvaluate() throws Exception {
        // library("") runs before assertThrows, so only evaluate is expected to throw; an empty
        // line leaves the version unset.
        Throwable cause = assertThrows(RuntimeException.class, library("")::evaluate).getCause();
        assertTrue(assertInstanceOf(InvalidUserDataException.class, cause).getMessage().contains("not setup for publishing"));
    }

    @Test
    void sourcesJarTakesJavaAndKotlinSources() throws Exception {
        Task sourcesJar = library("version = '1.2'").evaluate().getTasks().getByName("sourcesJar");
        // getAsPath joins all input file paths into one string, so both names can be looked for in
        // it.
        String files = sourcesJar.getInputs().getSourceFiles().getAsPath();
        assertTrue(files.contains("A.java") && files.contains("B.kt"), files);
    }

    @Test
    void docsAreJavaOnlyJavadocWithoutDokkaAndDokkaJavadocWithIt() throws Exception {
        Javadoc javadoc = (Javadoc) Example.docs(library("version = '1.2'").evaluate());
        // Without Dokka, the Javadoc task gets only the Java file; B.kt is left out.
        assertEquals(Set.of(dir.resolve("lib/src/main/java/A.java").toFile()), javadoc.getSource().getFiles());

        DokkaTask dokka = (DokkaTask) Example.docs(library("apply plugin: 'org.jetbrains.dokka'\nversion = '1.2'").evaluate());
        assertEquals("dokkaJavadoc", dokka.getName());
        // The module name comes from the project-name provider that the plugin passes to the docs
        // task.
        assertEquals("lib", dokka.getModuleName().get());
    }
}
