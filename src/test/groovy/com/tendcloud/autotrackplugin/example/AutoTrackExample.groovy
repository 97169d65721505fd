/*
 * The start. It plays the host's part that Gradle and the Android Gradle plug-in take in an app's
 * build, and no more: it applies AutoTrackPluginImpl to a Project whose extensions hand out the
 * Android extension (a Mockito mock of the real AppExtension, with android.jar as boot class
 * path), then runs each transform the plug-in registered over the folders and jars named on the
 * command line, with the tracking SDK stand-in (stubs/) and the Android libraries of the build as
 * library jars, and prints where each output went.
 *
 * Arguments: <output folder> <class folder or jar>...
 */
package com.tendcloud.autotrackplugin.example

import android.view.View
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent.Scope
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.TransformManager
import com.tendcloud.autotrackplugin.AutoTrackPluginImpl
import com.tendcloud.autotrackplugin.InjectTransform
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionContainer
import org.mockito.Mockito

import java.nio.file.Files

class AutoTrackExample {
    static final File ANDROID_JAR = new File(View.protectionDomain.codeSource.location.toURI())
    static final List<File> LIBRARIES = [new File('target/autotrack-sdk-stub.jar')] +
            new File('target/android-libs').listFiles().toList().sort()

    static void main(String[] args) {
        run(new File(args[0]), args.drop(1).collect { new File(it) }).each { name, location ->
            println "$name -> $location"
        }
    }

    /** Returns the output location of each input, by input name. */
    static Map<String, File> run(File outputFolder, List<File> appInputs) {
        AppExtension android = Mockito.mock(AppExtension)
        Mockito.when(android.bootClasspath).thenReturn([ANDROID_JAR])
        ExtensionContainer extensions = [getByType: { Class type -> android }] as ExtensionContainer
        new AutoTrackPluginImpl().apply([getExtensions: { extensions }] as Project)

        List<DirectoryInput> folders = []
        List<JarInput> jars = []
        (appInputs + LIBRARIES).each { File file ->
            Set<Scope> scopes = [file in LIBRARIES ? Scope.EXTERNAL_LIBRARIES : Scope.PROJECT] as Set
            if (file.isDirectory()) {
                // The Android plug-in hands a transform its own intermediate copy of the classes.
                File intermediate = Files.createTempDirectory('autotrack').toFile()
                InjectTransform.copyFolder(file, intermediate)
                folders << ([getName: { file.name }, getFile: { intermediate }, getScopes: { scopes },
                             getContentTypes: { TransformManager.CONTENT_CLASS }] as DirectoryInput)
            } else {
                jars << ([getName: { file.name }, getFile: { file }, getScopes: { scopes },
                          getContentTypes: { TransformManager.CONTENT_CLASS }] as JarInput)
            }
        }
        Map<String, File> outputs = [:]
        TransformOutputProvider outputProvider = [getContentLocation: { String name, Set types, Set scopes, Format format ->
            outputs[name] = new File(outputFolder, name)
        }] as TransformOutputProvider
        TransformInput input = [getDirectoryInputs: { folders }, getJarInputs: { jars }] as TransformInput
        TransformInvocation invocation = [getInputs: { [input] }, getOutputProvider: { outputProvider },
                                          isIncremental: { false }] as TransformInvocation
        Mockito.mockingDetails(android).invocations.findAll { it.method.name == 'registerTransform' }.each {
            (it.arguments[0] as Transform).transform(invocation)
        }
        return outputs
    }
}
