/*
 * Holds one shared Javassist ClassPool, built lazily with no parent and only the system class
 * path, and records each class path added through addPath so that clearPath can remove them all
 * and drop the pool, letting the next getPool build a fresh one.
 */
package com.tendcloud.autotrackplugin

import javassist.ClassPath
import javassist.ClassPool

class AutoTrackClassPool {
    private static ClassPool pool
    private static List<ClassPath> paths
    public static ClassPool getPool() {
        if (pool == null) {
            pool = new ClassPool(null)
            pool.appendSystemPath()
        }
        if(paths == null){
            paths = new ArrayList<>()
        }
        return pool
    }

    /**
     * Must follow a getPool call, because pool is dereferenced here without a null check.
     */
    public static void clearPath(){
        pool.clearImportedPackages()
        if(paths != null && paths.size() > 0){
            for(ClassPath path in paths){
                pool.removeClassPath(path)
            }
            paths.clear()
        }
        pool = null
    }

    /**
     * Needs getPool to have run first, since both pool and paths start out null.
     */
    public static void addPath(String path){
        ClassPath classPath = pool.appendClassPath(path)
        paths.add(classPath)
    }
}
