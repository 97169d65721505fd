/*
 * The transform that AutoTrackPluginImpl registers with the Android Gradle plug-in. It fills the
 * shared class pool with the boot class path and all inputs, lets AutoTrackInjector rewrite the
 * classes of every folder and jar, and writes them to the places the output provider gives.
 */
package com.tendcloud.autotrackplugin

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.TransformManager

import groovy.io.FileType
import org.gradle.api.Project

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/**
 * Each build runs this transform over the whole app: class folders and jars from the project, its
 * subprojects and external libraries, all of which it must write back to the output provider,
 * rewritten or not.
 */
class InjectTransform extends Transform {
    private final Project project

    InjectTransform(Project project) {
        this.project = project
    }

    @Override
    String getName() {
        return 'autoTrackInject'
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS
    }

    @Override
    Set<? super QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT
    }

    @Override
    boolean isIncremental() {
        // Not incremental, so every run reads all inputs and writes every output in full, with no
        // changed-file bookkeeping.
        return false
    }

    @Override
    void transform(TransformInvocation invocation) throws TransformException, InterruptedException, IOException {
        AutoTrackClassPool.getPool()
        try {
            // Every path, boot class path first and then each folder and jar, is added before the
            // first class is rewritten.
            project.extensions.getByType(AppExtension).bootClasspath.each { File file ->
                AutoTrackClassPool.addPath(file.absolutePath)
            }
            invocation.inputs.each { input ->
                (input.directoryInputs + input.jarInputs).each { QualifiedContent content ->
                    AutoTrackClassPool.addPath(content.file.absolutePath)
                }
            }
            TransformOutputProvider outputProvider = invocation.outputProvider
            invocation.inputs.each { input ->
                input.directoryInputs.each { DirectoryInput dir ->
                    AutoTrackInjector.doInjects(dir.file)
                    copyFolder(dir.file, outputProvider.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY))
                }
                input.jarInputs.each { JarInput jar ->
                    injectJar(jar.file, outputProvider.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR))
                }
            }
        } finally {
            // Runs even when a rewrite throws, so this run's paths are not left in the shared
            // pool.
            AutoTrackClassPool.clearPath()
        }
    }

    /**
     * Copies every file under from to the same relative path under to, e.g. from/com/a/B.class to
     * to/com/a/B.class; folders holding no files are not recreated, and existing files are
     * overwritten.
     */
    static void copyFolder(File from, File to) {
        from.eachFileRecurse(FileType.FILES) { File file ->
            File copy = new File(to, from.toPath().relativize(file.toPath()).toString())
            // eachFileRecurse visits files only, so each parent folder is made here.
            copy.parentFile.mkdirs()
            copy.bytes = file.bytes
        }
    }

    private static void injectJar(File from, File to) {
        to.parentFile.mkdirs()
        // Both the input jar and the new jar are closed even if an entry fails.
        new JarFile(from).withCloseable { JarFile jar ->
            new JarOutputStream(new FileOutputStream(to)).withCloseable { JarOutputStream out ->
                jar.entries().each { JarEntry entry ->
                    byte[] bytes = jar.getInputStream(entry).bytes
                    // Only class entries are offered to the injector; resources go through byte
                    // for byte.
                    if (entry.name.endsWith('.class')) {
                        // By Groovy truth, a null or empty result keeps the entry's original
                        // bytes.
                        bytes = AutoTrackInjector.doInjects(bytes) ?: bytes
                    }
                    // A fresh entry carries only the name, so the original time, size and
                    // compression settings are not copied.
                    out.putNextEntry(new JarEntry(entry.name))
                    out.write(bytes)
                    out.closeEntry()
                }
            }
        }
    }
}
