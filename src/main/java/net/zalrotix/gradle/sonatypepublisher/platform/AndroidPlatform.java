/*
 * Configures an Android library module for publishing and hands the publisher the pieces it needs.
 * The constructor registers a publishing component holding only the release build type, and
 * component() later looks it up by the same name. jarTask returns the release AAR bundle task and
 * renames its output with the archive version. javadocTask uses Dokka when that plugin is applied
 * and otherwise builds a Java-only Javadoc task over the main Java and Kotlin sources that
 * mainSourceSetSources returns.
 */
package net.zalrotix.gradle.sonatypepublisher.platform;

import com.android.build.api.dsl.LibraryPublishing;
import com.android.build.api.dsl.MultipleVariants;
import com.android.build.gradle.LibraryExtension;
import com.android.build.gradle.api.AndroidSourceSet;
import com.android.build.gradle.internal.api.DefaultAndroidSourceDirectorySet;
import com.android.build.gradle.tasks.BundleAar;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownDomainObjectException;
import org.gradle.api.component.SoftwareComponent;
import org.gradle.api.file.FileTree;
import org.gradle.api.logging.Logger;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.javadoc.Javadoc;
import org.jetbrains.dokka.gradle.DokkaTask;

public final class AndroidPlatform extends BasePlatform {
    /**
     * Shared by the constructor's registration and the lookup in component(), so both always refer
     * to the same component.
     */
    final String COMPONENT_NAME = "default";
    final String KOTLIN_EXT = ".kt";

    public AndroidPlatform(Logger log, Project target) {
        log.info("Setting up Android publishing");

        LibraryExtension android = target.getExtensions().getByType(LibraryExtension.class);

        LibraryPublishing publishing = android.getPublishing();
        // The DSL takes a Kotlin function type, so the Java lambda must return Unit.INSTANCE.
        publishing.multipleVariants(COMPONENT_NAME, (MultipleVariants variants) -> {
            // Only release build type values go into the component, so debug variants are not
            // published.
            variants.includeBuildTypeValues("release");
            return Unit.INSTANCE;
        });
    }

    @Override
    @Deprecated
    public FileTree mainSourceSetSources(Logger log, Project target) {
        log.info("Detecting the `main` Android sources");

        AndroidSourceSet mainSourceSet = target.getExtensions()
                .getByType(LibraryExtension.class)
                .getSourceSets()
                .getByName("main");
        //noinspection deprecation
        FileTree java = mainSourceSet.getJava().getSourceFiles();

        // Kotlin sources, read through the internal source directory set implementation
        FileTree kotlin = ((DefaultAndroidSourceDirectorySet) mainSourceSet.getKotlin()).getSourceFiles();
        log.info(java.getAsPath());
        log.info(kotlin.getAsPath());
        // The result is the union of both trees, so Javadoc generation can later filter by
        // extension.
        return java.plus(kotlin);
    }

    @Override
    public BundleAar jarTask(Logger log, TaskContainer tasks) {
        log.info("Detecting the `:bundleReleaseAar` task");

        BundleAar aar = (BundleAar) tasks.getByName("bundleReleaseAar");

        Property<String> version = aar.getArchiveVersion();
        // An unset archive version means publishing was not configured, so the build fails here
        // rather than producing an unversioned artifact.
        if (!version.isPresent()) {
            throw new InvalidUserDataException("Your Android project is not setup for publishing. Please follow the plugin installation guide: https://docs.example/publisher-guide#plugin");
        }
        // Replaces the trailing build-type suffix with the version, e.g. "mylib-release.aar" with
        // version "1.2.0" becomes "mylib-1.2.0.aar"; names that do not match are left unchanged.
        aar.getArchiveFileName().set(aar.getArchiveFileName().get()
                .replaceAll("(.*)-release.aar", "$1-%s.aar".formatted(version.getOrElse("unspecified")))
        );

        return aar;
    }

    @Override
    public Task javadocTask(Logger log, Project target, TaskContainer tasks, FileTree mainSourceSetSources, Provider<String> nameProvider) {
        String dokkaLibrary = "org.jetbrains.dokka";

        if (target.getPlugins().hasPlugin(dokkaLibrary)) {
            log.info("Detecting Dokka `:dokkaJavadoc` task (via `" + dokkaLibrary + "`)");
            DokkaTask task = (DokkaTask) tasks.getByName("dokkaJavadoc");
            // Bound to the provider, so the module name is resolved lazily when Dokka runs.
            task.getModuleName().set(nameProvider);
            return task;
        }

        log.info("Generating the Android `:javadoc` Java-only task");
        // tasks.create registers eagerly and fails if a task named "javadoc" already exists.
        Javadoc task = tasks.create("javadoc", Javadoc.class);

        // The flag lives for the task's lifetime, so the Kotlin warning is logged at most once
        // however often the filtered tree is walked.
        AtomicBoolean detectedKt = new AtomicBoolean();
        task.setSource(mainSourceSetSources.filter((File file) -> {
            if (file.getName().endsWith(KOTLIN_EXT) && !detectedKt.get()) {
                detectedKt.set(true);
                log.warn("Detected `" + KOTLIN_EXT + "` file that will be ignored by the `:javadoc` task. Install `org.jetbrains.dokka` Gradle plugin to generate JavaDocs for `" + KOTLIN_EXT + "` files.");
            }

            // Kotlin files are dropped here even after the warning, since plain Javadoc cannot
            // process them.
            return file.getName().endsWith(".java");
        }));

        return task;
    }

    @Override
    public String defaultPackaging() {
        return "aar";
    }

    @Override
    public SoftwareComponent component(Logger log, Project target) throws UnknownDomainObjectException {
        // Throws UnknownDomainObjectException if the component registered in the constructor is
        // not present.
        return target.getComponents().getByName(COMPONENT_NAME);
    }
}
