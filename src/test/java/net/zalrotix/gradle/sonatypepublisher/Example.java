/*
 * Builds a Gradle project from a folder with ProjectBuilder, evaluates it and prints the
 * publications, their artifacts, the AAR file name and the inputs of the sources and docs jars. It
 * also serves the tests. Before the first project is built, project() makes a Gradle home whose
 * lib folder holds symbolic links that all point at one jar. It then points Gradle's current
 * installation there by reflection. A static flag, read and set under the class lock, makes that
 * setup run once per JVM. docs() finds the task whose output javadocJar packs.
 */
package net.zalrotix.gradle.sonatypepublisher;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenArtifact;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.tasks.bundling.AbstractArchiveTask;
import org.gradle.internal.installation.CurrentGradleInstallation;
import org.gradle.internal.installation.GradleInstallation;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.util.GradleVersion;

/** Stands in for the Gradle command line: evaluates a project folder and prints what the plugin set up. */
public final class Example {
    /**
     * Becomes true only after the whole setup succeeds, so a call that failed partway is retried
     * by the next call.
     */
    private static boolean home;

    static synchronized ProjectInternal project(File dir) throws Exception {
        if (!home) {
            // Gradle finds its modules by jar file name: each name links to the one gradle-api jar.
            Path jar = Path.of(ProjectBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // This is relative to the working directory; createDirectories does not fail if the
            // folder is already there.
            Path lib = Files.createDirectories(Path.of("target/gradle-home/lib").toAbsolutePath());
            String version = GradleVersion.current().getVersion() + ".jar";
            try (JarFile api = new JarFile(jar.toFile())) {
                for (JarEntry entry : api.stream().toList()) {
                    String name = entry.getName();
                    if (name.endsWith("-classpath.properties")) {
                        Properties properties = new Properties();
                        properties.load(api.getInputStream(entry));
                        // For example "foo-classpath.properties" becomes "foo-" followed by the
                        // Gradle version and ".jar", the module's own jar name.
                        name = name.replace("classpath.properties", version);
                        // The module's own name is added to its comma-separated runtime list. If
                        // the property is absent, the list starts with "null", which is skipped
                        // because it does not end in ".jar".
                        for (String file : (properties.getProperty("runtime") + "," + name).split(",")) {
                            // An existing link is skipped because createSymbolicLink throws when
                            // the path exists; this covers names shared by several modules and
                            // later runs.
                            if (file.endsWith(".jar") && !Files.isSymbolicLink(lib.resolve(file))) {
                                Files.createSymbolicLink(lib.resolve(file), jar);
                            }
                        }
                    }
                }
            }
            // The private static field is replaced so that Gradle uses the prepared home, which is
            // the parent of lib.
            Field instance = CurrentGradleInstallation.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, new CurrentGradleInstallation(new GradleInstallation(lib.getParent().toFile())));
            home = true;
        }
        // The folder name becomes the project name, which the tests see in the archive name and
        // the Dokka module name.
        return (ProjectInternal) ProjectBuilder.builder().withProjectDir(dir).withName(dir.getName()).build();
    }

    static Task docs(Project project) {
        Task javadocJar = project.getTasks().getByName("javadocJar");
        // Takes the first task javadocJar depends on; this throws if javadocJar has no task
        // dependencies.
        return javadocJar.getTaskDependencies().getDependencies(javadocJar).iterator().next();
    }

    public static void main(String[] args) throws Exception {
        ProjectInternal project = project(new File(args[0]));
        try {
            // Evaluation failures arrive wrapped, and the plugin's own message is in the cause, so
            // both messages are printed before exiting with status 1.
            project.evaluate();
        } catch (RuntimeException e) {
            System.err.println(e.getMessage() + "\n" + e.getCause().getMessage());
            System.exit(1);
        }
        for (MavenPublication publication : project.getExtensions().getByType(PublishingExtension.class)
                .getPublications().withType(MavenPublication.class)) {
            System.out.println(publication.getGroupId() + ":" + publication.getArtifactId() + ":"
                    + publication.getVersion() + ", packaging " + publication.getPom().getPackaging());
            for (MavenArtifact artifact : publication.getArtifacts()) {
                // The main artifact has no classifier, so it prints as "null".
                System.out.println("  " + artifact.getClassifier() + " " + artifact.getExtension() + " " + artifact.getFile());
            }
        }
        AbstractArchiveTask aar = (AbstractArchiveTask) project.getTasks().getByName("bundleReleaseAar");
        System.out.println("bundleReleaseAar: " + aar.getArchiveFileName().get());
        System.out.println("sourcesJar: " + project.getTasks().getByName("sourcesJar").getInputs().getSourceFiles().getFiles());
        Task docs = docs(project);
        System.out.println("javadocJar: " + docs.getPath() + " " + docs.getInputs().getSourceFiles().getFiles());
        // Gradle's worker threads would keep the JVM alive.
        System.exit(0);
    }
}
