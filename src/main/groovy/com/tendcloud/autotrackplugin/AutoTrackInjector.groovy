/*
 * Instruments compiled classes with Javassist. Each class is parsed into a CtClass from the shared
 * pool, every declared method is passed through a ClickDoter expression editor, and
 * FragmentLifecycleDoter may then inject into the class. A class is written back only when it
 * carries the marker field that setModify adds, so classes that no injector touched stay as they
 * were. The directory variant rewrites class files in place, while the byte-array variant returns
 * new bytecode or null.
 */
package com.tendcloud.autotrackplugin

import com.tendcloud.autotrackplugin.doter.ClickDoter
import com.tendcloud.autotrackplugin.doter.FragmentLifecycleDoter
import com.tendcloud.autotrackplugin.test.LogUtils

import javassist.CannotCompileException
import javassist.ClassPool
import javassist.CtClass
import javassist.CtClassType
import javassist.CtField
import javassist.CtMethod
import javassist.NotFoundException

class AutoTrackInjector {

    /**
     * Name of the int field used as a marker: hasModify treats its presence on a class as proof
     * that an injector changed it.
     */
    private static def Flag_Modify = '_talking_data_autotrack_plugin_modified'
    public static void doInjects(File dir) {
        ClassPool pool = AutoTrackClassPool.getPool()
        // Added directly to the pool rather than through addPath, so clearPath does not remove
        // this entry.
        pool.appendClassPath(dir.absolutePath)
        // Lets injected source snippets refer to Bundle without its package name.
        pool.importPackage("android.os.Bundle")
        if (dir.isDirectory()) {
            dir.eachFileRecurse { File file ->
                String filePath = file.absolutePath

                if (filePath.endsWith(".class")) {

                    InputStream ins = null
                    CtClass cc = null
                    try {
                        ins = new FileInputStream(filePath)
                        // If parsing fails, cc stays null and the file is skipped.
                        cc = new CtClassType(ins, pool)

                    } catch (Exception e) {
                        e.printStackTrace()
                    } finally {
                        if (ins != null) {
                            ins.close()
                        }
                    }


                    if (cc != null) {
                        CtMethod[] declaredMethods = cc.getDeclaredMethods()
                        if (declaredMethods != null) {
                            for (CtMethod cm : declaredMethods) {
                                // instrument walks the method body and lets ClickDoter edit the
                                // expressions it visits.
                                cm.instrument(new ClickDoter(cc,cm))
                            }

                        }
                        FragmentLifecycleDoter.getInstance().checkFragmentAndInject(cc)

                        if(hasModify(cc)){
                            // Writes the class under its package path inside dir, overwriting the
                            // original file; the value returned from this closure is ignored by
                            // eachFileRecurse.
                            return cc.writeFile(dir.absolutePath)
                        }
                    }

                    return null
                }

                return null

            }
        }
    }
    /**
     * Returns null both for an unchanged class and on any exception, so on null a caller should
     * keep the original bytes.
     */
    public static byte[] doInjects(byte ... classByte) {
        ByteArrayInputStream bis = null
        try {
            ClassPool pool = AutoTrackClassPool.getPool()

            bis = new ByteArrayInputStream(classByte)
            CtClass cc = new CtClassType(bis, pool)
            if (cc != null) {
                CtMethod[] declaredMethods = cc.getDeclaredMethods()
                if (declaredMethods != null) {
                    for (CtMethod cm : declaredMethods) {
                        cm.instrument(new ClickDoter(cc,cm))
                    }
                }
                FragmentLifecycleDoter.getInstance().checkFragmentAndInject(cc)
                if(hasModify(cc)){
                    return cc.toBytecode()
                }
            }
        } catch (Exception e) {
            LogUtils.logger.error(e)
        }
        return null
    }

    public static boolean hasModify(CtClass cc){
        try {
            // Javassist throws NotFoundException for a missing field instead of returning null, so
            // the catch below is the usual "unmodified" path.
            CtField ctField = cc.getDeclaredField(Flag_Modify)
            if(ctField != null){
                return true
            }
        }catch (NotFoundException ex){
            // the marker field is absent, so the class is unmodified
        }
        return false
    }

    /**
     * If adding the field fails, the error is only logged, and hasModify will then report the
     * class as unmodified.
     */
    public static void setModify(CtClass cc){
        try {
            cc.addField(new CtField(CtClass.intType,Flag_Modify,cc)
            )
        } catch (CannotCompileException e) {
            LogUtils.getLogger().error(LogUtils.getStackTrace(e))
        }
    }
}
