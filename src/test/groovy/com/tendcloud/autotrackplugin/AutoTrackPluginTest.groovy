/*
 * Both tests drive the plug-in through AutoTrackExample, as a build would, then read the written
 * classes back with Javassist. The first test checks which tracker calls each rewritten method
 * makes and that untouched classes and resources come out byte for byte. It then loads every
 * output class. The second test feeds one unreadable class through a folder and one through a jar.
 * It checks that each is reported with a stack trace and copied unchanged while the other classes
 * are still rewritten.
 */
package com.tendcloud.autotrackplugin

import com.tendcloud.autotrackplugin.example.AutoTrackExample
import javassist.ClassPool
import javassist.CtClass
import javassist.expr.ExprEditor
import javassist.expr.MethodCall
import org.junit.Test

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/** Runs the plug-in as the start does: applied to a project, its transform over the test app. */
class AutoTrackPluginTest {
    static final File APP_CLASSES = new File('target/test-app/classes')
    static final File APP_JAR = new File('target/test-app/app.jar')
    static final String FRAGMENTS = 'com/example/app/fragments/'
    /**
     * Expected tracker calls per method name, the same for every rewritten fragment class: one
     * call each.
     */
    static final Map<String, List<String>> FRAGMENT_HOOKS = [
            onResume: ['AutoFragmentManager.onResume'], onPause: ['AutoFragmentManager.onPause'],
            setUserVisibleHint: ['AutoFragmentManager.onVisibilityChangedToUser'],
            onViewCreated: ['AutoFragmentManager.onViewCreated'], onHiddenChanged: ['AutoFragmentManager.onHiddenChanged']]

    @Test
    void rewritesListenerCallsAndDirectFragmentSubclassesOnly() {
        // Outputs are keyed by input name, so the folder shows up as classes and the jar as
        // app.jar.
        Map<String, File> outputs = AutoTrackExample.run(outputFolder('app'), [APP_CLASSES, APP_JAR])
        // The output folder and jar are appended, so pool.get reads the rewritten bytes.
        ClassPool pool = new ClassPool(true)
        pool.appendClassPath(outputs.classes.path)
        pool.appendClassPath(outputs['app.jar'].path)

        // Each entry lists the calls one method makes into the tracking package; notAView must
        // make none.
        assert trackerCalls(pool.get('com.example.app.Listeners')) == [
                click: ['AutoOnClickListener.getAutoOnClickListener'],
                itemClick: ['AutoOnItemClickListener.getAutoOnItemClickListener'],
                checked: ['AutoOnCheckedChangeListener.getOnCheckChangeListener'],
                radio: ['AutoGroupRadioOnCheckedChangeListener.getOnCheckChangeListener'],
                page: ['AutoOnPageChangeListener.getAutoOnPageChangeListener'],
                xPage: ['AutoXOnPageChangeListener.getAutoOnPageChangeListener'],
                rating: ['AutoOnRatingBarChangeListener.getOnRatingBarChangeListener'],
                seek: ['AutoOnSeekBarChangeListener.getOnSeekBarChangeListener'],
                notAView: []]
        // Three families times three fragment kinds: nine classes, each checked against the same
        // hooks.
        ['App', 'Support', 'X'].each { String family ->
            ['Fragment', 'ListFragment', 'DialogFragment'].each {
                assert trackerCalls(pool.get("com.example.app.fragments.$family$it")) == FRAGMENT_HOOKS
            }
        }

        Map<String, byte[]> inputJar = entries(APP_JAR), outputJar = entries(outputs['app.jar'])
        assert outputJar.keySet() == inputJar.keySet()
        // ChildFragment must come out unchanged, in line with the test's name: only direct
        // fragment subclasses are rewritten.
        assert outputJar[FRAGMENTS + 'ChildFragment.class'] == inputJar[FRAGMENTS + 'ChildFragment.class']
        assert outputJar[FRAGMENTS + 'app.properties'] == inputJar[FRAGMENTS + 'app.properties']
        assert new File(outputs.classes, 'com/example/app/Plain.class').bytes == new File(APP_CLASSES, 'com/example/app/Plain.class').bytes

        // The platform loader is the parent, so app classes come only from the outputs and
        // android.jar. Loading with initialize set to true runs static initializers on the
        // rewritten classes.
        URLClassLoader loader = new URLClassLoader((outputs.values() + AutoTrackExample.ANDROID_JAR)*.toURI()*.toURL() as URL[],
                ClassLoader.platformClassLoader)
        (['com.example.app.Listeners'] + outputJar.keySet().findAll { it.endsWith('.class') }.collect { (it - '.class').replace('/', '.') }).each {
            Class.forName(it, true, loader)
        }
    }

    @Test
    void reportsBrokenClassesAndPassesTheRestThrough() {
        File folder = new File(outputFolder('broken'), 'classes')
        InjectTransform.copyFolder(APP_CLASSES, folder)
        // The class is overwritten with bytes that are not a class file.
        new File(folder, 'com/example/app/Broken.class').bytes = 'not a class'.bytes
        File jar = new File(folder.parentFile, 'broken.jar')
        new JarOutputStream(new FileOutputStream(jar)).withCloseable { out ->
            out.putNextEntry(new JarEntry(FRAGMENTS + 'Broken.class'))
            out.write('not a class either'.bytes)
        }
        // Both streams go into one buffer, so the printed report and the logged one can be checked
        // together; the finally block restores them.
        PrintStream console = System.out, errors = System.err
        ByteArrayOutputStream captured = new ByteArrayOutputStream()
        System.out = System.err = new PrintStream(captured, true)
        Map<String, File> outputs
        try {
            outputs = AutoTrackExample.run(outputFolder('broken-out'), [folder, jar])
        } finally {
            System.out = console
            System.err = errors
        }

        String log = captured.toString()
        // the folder's broken class is printed, the jar's logged, each with its stack trace
        assert (log =~ /java.io.IOException: bad magic number: \w+\n\tat javassist\./).size() == 2
        // The ERROR level with the autotrack prefix comes from the LogUtils pattern layout.
        assert log =~ /ERROR autotrack: java.io.IOException: bad magic number/
        assert new File(outputs.classes, 'com/example/app/Broken.class').text == 'not a class'
        assert entries(outputs['broken.jar'])[FRAGMENTS + 'Broken.class'] == 'not a class either'.bytes
        ClassPool pool = new ClassPool(true)
        pool.appendClassPath(outputs.classes.path)
        // A broken class does not stop the rest of the folder from being rewritten.
        assert trackerCalls(pool.get('com.example.app.Listeners')).click == ['AutoOnClickListener.getAutoOnClickListener']
    }

    /**
     * Output from a previous run is removed; the folder itself is made later by the mkdirs calls
     * in the copy and jar writes.
     */
    private static File outputFolder(String name) {
        File folder = new File('target/test-output', name)
        folder.deleteDir()
        return folder
    }

    /**
     * The ExprEditor only records calls and replaces nothing. A call to
     * com.tendcloud.auto.AutoOnClickListener.getAutoOnClickListener is stored as
     * AutoOnClickListener.getAutoOnClickListener. Overloads share a key, so the last one read
     * wins.
     */
    private static Map<String, List<String>> trackerCalls(CtClass cc) {
        cc.declaredMethods.collectEntries { method ->
            List<String> calls = []
            method.instrument(new ExprEditor() {
                void edit(MethodCall call) {
                    if (call.className.startsWith('com.tendcloud.auto.')) {
                        calls << (call.className - 'com.tendcloud.auto.') + '.' + call.methodName
                    }
                }
            })
            [method.name, calls]
        }
    }

    private static Map<String, byte[]> entries(File jar) {
        // Every entry is read in full; Groovy's == on byte arrays compares contents, which the
        // assertions above rely on.
        new JarFile(jar).withCloseable { file -> file.entries().toList().collectEntries { [it.name, file.getInputStream(it).bytes] } }
    }
}
