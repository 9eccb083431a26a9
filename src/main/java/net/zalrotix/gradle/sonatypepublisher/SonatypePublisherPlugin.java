/*
 * Applies maven-publish and, only in projects that also apply the Android library plugin, sets up
 * a "release" Maven publication. The platform object is made as soon as that plugin appears, but
 * the wiring waits until the project is evaluated, so the build script's settings are in place by
 * then. publish takes the platform's main source files, which feed both the sources jar and the
 * docs task. The docs task's output becomes the javadoc jar, and the publication combines the
 * platform's component, both jars and the platform's packaging.
 */
package net.zalrotix.gradle.sonatypepublisher;

import net.zalrotix.gradle.sonatypepublisher.platform.AndroidPlatform;
import net.zalrotix.gradle.sonatypepublisher.platform.BasePlatform;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.FileTree;
import org.gradle.api.logging.Logger;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.api.tasks.bundling.Jar;

public final class SonatypePublisherPlugin implements Plugin<Project> {
    @Override
    public void apply(Project target) {
        Logger log = target.getLogger();
        target.getPluginManager().apply("maven-publish");
        target.getPluginManager().withPlugin("com.android.library", (AppliedPlugin android) -> {
            // Created at once: its component must be registered before AGP makes them.
            BasePlatform platform = new AndroidPlatform(log, target);
            // withPlugin runs this at once if the Android library plugin is already applied, or
            // later when it is; if it never is, no publication is made.
            target.afterEvaluate((Project project) -> publish(log, target, platform));
        });
    }

    private void publish(Logger log, Project target, BasePlatform platform) {
        TaskContainer tasks = target.getTasks();
        FileTree sources = platform.mainSourceSetSources(log, target);
        platform.jarTask(log, tasks);
        // The project name goes in as a provider, so it is read only when the docs task asks for
        // it.
        Task docs = platform.javadocTask(log, target, tasks, sources, target.provider(target::getName));
        TaskProvider<Jar> sourcesJar = tasks.register("sourcesJar", Jar.class, (Jar jar) -> {
            jar.getArchiveClassifier().set("sources");
            jar.from(sources);
        });
        TaskProvider<Jar> javadocJar = tasks.register("javadocJar", Jar.class, (Jar jar) -> {
            jar.getArchiveClassifier().set("javadoc");
            // Taking a task as input makes javadocJar depend on that task, which Example.docs
            // relies on to find it.
            jar.from(docs);
        });
        // maven-publish was applied first, so the extension is there; create throws if a
        // publication named release already exists.
        target.getExtensions().getByType(PublishingExtension.class).getPublications()
                .create("release", MavenPublication.class, (MavenPublication publication) -> {
                    publication.from(platform.component(log, target));
                    publication.artifact(sourcesJar);
                    publication.artifact(javadocJar);
                    publication.getPom().setPackaging(platform.defaultPackaging());
                });
    }
}
