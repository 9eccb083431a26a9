/*
 * Declares the hooks a publisher uses to obtain, per platform, the sources, default packaging,
 * archive task, documentation task and software component; the tree from mainSourceSetSources is
 * meant to be passed into javadocTask.
 */
package net.zalrotix.gradle.sonatypepublisher.platform;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownDomainObjectException;
import org.gradle.api.component.SoftwareComponent;
import org.gradle.api.file.FileTree;
import org.gradle.api.logging.Logger;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.bundling.Zip;

public abstract class BasePlatform {
    public abstract FileTree mainSourceSetSources(Logger log, Project target);
    public abstract String defaultPackaging();
    /**
     * Subclasses may narrow the return type, as the Android platform returns its AAR bundle task.
     */
    public abstract Zip jarTask(Logger log, TaskContainer tasks);
    public abstract Task javadocTask(Logger log, Project target, TaskContainer tasks, FileTree mainSourceSetSources, Provider<String> nameProvider) throws UnknownDomainObjectException;
    public abstract SoftwareComponent component(Logger log, Project target) throws UnknownDomainObjectException;
}
