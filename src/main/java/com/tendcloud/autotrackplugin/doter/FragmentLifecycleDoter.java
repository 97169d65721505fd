/*
 * Rewrites the bytecode of app Fragment classes with Javassist so that lifecycle events are
 * reported to AutoFragmentManager. checkFragmentAndInject is the entry point. It first checks that
 * the class sits outside the android. and androidx. packages and is a subtype of one of the three
 * Fragment bases, then that its direct superclass is one of the listed framework fragments. For
 * each of five callbacks, the class's own override is found or created with a bare super call.
 * That super call is then replaced so the original runs first and the manager call follows with
 * the same arguments. Failures are logged rather than thrown.
 */
package com.tendcloud.autotrackplugin.doter;

import com.tendcloud.autotrackplugin.AutoTrackClassPool;
import com.tendcloud.autotrackplugin.AutoTrackInjector;
import com.tendcloud.autotrackplugin.test.LogUtils;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class FragmentLifecycleDoter {
    private static FragmentLifecycleDoter fragmentLifecycleDoter = null;
    /**
     * Framework fragment classes whose direct subclasses get instrumented. They are matched
     * against the superclass's fully qualified name, so a fragment two levels below these (Child
     * extends MyFrag extends an androidx Fragment) is not injected.
     */
    private final static String[] BASEFRAGMENT = new String[]{
            "android.app.Fragment",
            "android.support.v4.app.Fragment",
            "androidx.fragment.app.Fragment",
            "android.app.ListFragment",
            "android.app.DialogFragment",
            "android.support.v4.app.ListFragment",
            "androidx.fragment.app.ListFragment",
            "android.support.v4.app.DialogFragment",
            "androidx.fragment.app.DialogFragment"
    };

    /**
     * Loaded lazily from the pool by isAssignableFragment and then kept for every later class. A
     * null v4 or AndroidX entry means that class was not found, and its subtype check is skipped.
     */
    private static CtClass ccFragment;// android/app/Fragment
    private static CtClass ccV4Fragment;//android/support/v4/app/Fragment
    private static CtClass ccAndroidXFragment;//androidx.Fragment

    /**
     * Lazy singleton; synchronized so concurrent callers still create only one instance.
     */
    public static synchronized FragmentLifecycleDoter getInstance() {
        if (fragmentLifecycleDoter == null) {
            fragmentLifecycleDoter = new FragmentLifecycleDoter();
        }
        return fragmentLifecycleDoter;
    }

    private FragmentLifecycleDoter() {

    }

    /**
     * Only classes passing both checks are instrumented. Along a chain of app fragments, only the
     * one extending a framework fragment directly gets the hooks, so each event is reported once
     * rather than again from each app subclass's super call.
     */
    public void checkFragmentAndInject(CtClass cc) {
        if (isFragment(cc)) {
                if (isBaseFragment(cc)) {
                    injectLifecycleCallback(cc);
                    // Records the class in AutoTrackInjector's modified state, skipping the call
                    // when it is already recorded.
                    if (!AutoTrackInjector.hasModify(cc)) {
                        AutoTrackInjector.setModify(cc);
                    }
                }else{
                    LogUtils.getLogger().info(cc.getName()+" subclassof Fragment. isBaseFragment=false");
                }
        }
    }


    /**
     * The five injections are independent: each logs its own failure and returns, so the next one
     * still runs.
     */
    private void injectLifecycleCallback(CtClass cc) {
        injectOnResume(cc);
        injectOnPause(cc);
        injectSetUserVisibleHint(cc);
        injectOnViewCreated(cc);
        injectOnHiddenChanged(cc);
    }

    /********************************************************************************************
     * 在super.onHiddenChanged之后插入AutoFragmentManager.onHiddenChanged调用,方法不存在时先创建
     ********************************************************************************************/
    private void injectOnHiddenChanged(CtClass cc) {
        CtMethod cm = null;
        try {
            // Looks only at methods declared on this class. An inherited onHiddenChanged throws
            // NotFoundException, and a forwarding override is added so the instrument step has a
            // super call to hook.
            cm = cc.getDeclaredMethod("onHiddenChanged", new CtClass[]{CtClass.booleanType});
        } catch (NotFoundException e) {
            try {
                cm = CtNewMethod.make("public void onHiddenChanged(boolean hidden) { super.onHiddenChanged(hidden); }", cc);
                cc.addMethod(cm);
            } catch (CannotCompileException e1) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e1));
            }
        }


        // cm is null only when the forwarding override could not be compiled or added.
        if (cm != null) {
            try {
                cm.instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        try {
                            // Matches just super.onHiddenChanged(boolean); primitive CtClass types
                            // are shared instances, so == works. Every matching call in the body
                            // is rewritten, and an existing override that never calls super gets
                            // no report.
                            if ("onHiddenChanged".equals(m.getMethodName()) && m.isSuper() && m.getMethod().getParameterTypes().length == 1 && m.getMethod().getParameterTypes()[0] == CtClass.booleanType) {
                                // $proceed($$) makes the original super call with all arguments;
                                // afterwards the manager receives this fragment and the same
                                // hidden flag.
                                m.replace("$proceed($$); com.tendcloud.auto.AutoFragmentManager.onHiddenChanged(this, $$);");
                            }
                        } catch (NotFoundException e) {
                            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
                        }
                    }
                });
            } catch (CannotCompileException e) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e));
            }
        } else {
            LogUtils.getLogger().error("get or create method onHiddenChanged failed in class " + cc.getName());
        }
    }
    /********************************************************************************************
     * 在super.onViewCreated之后插入AutoFragmentManager.onViewCreated调用,方法不存在时先创建
     *********************************************************************************************/
    private void injectOnViewCreated(CtClass cc) {
        CtMethod cm = null;
        try {
            // View and Bundle must resolve in the pool; if either is missing, the
            // NotFoundException also sends control to the creation branch.
            CtClass ctView = AutoTrackClassPool.getPool().get("android.view.View");
            CtClass ctBundle = AutoTrackClassPool.getPool().get("android.os.Bundle");
            cm = cc.getDeclaredMethod("onViewCreated", new CtClass[]{ctView, ctBundle});
        } catch (NotFoundException e) {
            try {
                cm = CtNewMethod.make("" +
                        "public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {" +
                        "super.onViewCreated(view,savedInstanceState);" +
                        "}", cc);
                cc.addMethod(cm);
            } catch (CannotCompileException e1) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e1));
            }
        }
        LogUtils.getLogger().info("onViewCreated  founded===================");

        if (cm != null) {
            try {
                cm.instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        try {
                            // Parameter types are compared by identity with CtClass objects
                            // fetched from the pool, which caches one instance per class name. A
                            // match therefore needs exactly (View, Bundle) in that order.
                            if ("onViewCreated".equals(m.getMethodName()) && m.isSuper() && m.getMethod().getParameterTypes().length == 2
                                    && m.getMethod().getParameterTypes()[0] == AutoTrackClassPool.getPool().get("android.view.View")
                                    && m.getMethod().getParameterTypes()[1] == AutoTrackClassPool.getPool().get("android.os.Bundle")) {
                                // After the super call, the manager gets the fragment followed by
                                // the view and the saved-state bundle.
                                m.replace("$proceed($$); com.tendcloud.auto.AutoFragmentManager.onViewCreated(this,$$);");
                                LogUtils.getLogger().info("onViewCreated  founded2===================");
                            }
                        } catch (NotFoundException e) {
                            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
                        }
                    }
                });
            } catch (CannotCompileException e) {
                // Unlike the other injectors, this passes the exception object itself to the
                // logger instead of its formatted stack trace.
                LogUtils.getLogger().error(e);
                LogUtils.getLogger().info("onViewCreated  founded3===================");

            }
        } else {
            LogUtils.getLogger().error("get or create method onViewCreated failed in class " + cc.getName());
        }
    }

    /********************************************************************************************
     * 在super.setUserVisibleHint之后插入AutoFragmentManager.onVisibilityChangedToUser调用,方法不存在时先创建
     ********************************************************************************************/
    private void injectSetUserVisibleHint(CtClass cc) {
        CtMethod cm = null;
        try {
            // Same find-or-create pattern as onHiddenChanged, keyed on a single boolean parameter.
            cm = cc.getDeclaredMethod("setUserVisibleHint", new CtClass[]{CtClass.booleanType});
        } catch (NotFoundException e) {
            try {
                cm = CtNewMethod.make("public void setUserVisibleHint(boolean isVisibleToUser) { super.setUserVisibleHint(isVisibleToUser); }", cc);
                cc.addMethod(cm);
            } catch (CannotCompileException e1) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e1));
            }
        }

        if (cm != null) {
            try {
                cm.instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        try {
                            if ("setUserVisibleHint".equals(m.getMethodName()) && m.isSuper() && m.getMethod().getParameterTypes().length == 1 && m.getMethod().getParameterTypes()[0] == CtClass.booleanType) {
                                // The event is reported as onVisibilityChangedToUser, passing the
                                // isVisibleToUser flag once the super call has returned.
                                m.replace("$proceed($$); com.tendcloud.auto.AutoFragmentManager.onVisibilityChangedToUser(this, $$);");
                            }
                        } catch (NotFoundException e) {
                            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
                        }
                    }
                });
            } catch (CannotCompileException e) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e));
            }
        } else {
            LogUtils.getLogger().error("get or create method setUserVisibleHint failed in class " + cc.getName());
        }
    }

    private void injectOnPause(CtClass cc) {
        CtMethod cm = null;
        try {
            // An empty parameter array selects the no-argument onPause and not any overload.
            cm = cc.getDeclaredMethod("onPause", new CtClass[0]);
        } catch (NotFoundException e) {
            try {
                cm = CtNewMethod.make("public void onPause() { super.onPause(); }", cc);
                cc.addMethod(cm);
            } catch (CannotCompileException e1) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e1));
            }
        }

        if (cm != null) {
            try {
                cm.instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        try {
                            // The zero-parameter check excludes overloads, and the manager
                            // receives only the fragment instance.
                            if ("onPause".equals(m.getMethodName()) && m.isSuper() && m.getMethod().getParameterTypes().length == 0) {
                                m.replace("$proceed($$); com.tendcloud.auto.AutoFragmentManager.onPause(this);");
                            }
                        } catch (NotFoundException e) {
                            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
                        }
                    }
                });
            } catch (CannotCompileException e) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e));
            }
        } else {
            LogUtils.getLogger().error("get or create method onPause failed in class " + cc.getName());
        }
    }

    private void injectOnResume(CtClass cc) {
        CtMethod cm = null;
        try {
            // Same no-argument lookup as onPause; a missing override is created as a plain
            // forwarder to super.onResume.
            cm = cc.getDeclaredMethod("onResume", new CtClass[0]);
        } catch (NotFoundException e) {
            try {
                cm = CtNewMethod.make("public void onResume() { super.onResume(); }", cc);
                cc.addMethod(cm);
            } catch (CannotCompileException e1) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e1));
            }
        }

        if (cm != null) {
            try {
                cm.instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        try {
                            // Only super.onResume() with no arguments is rewritten; calls on other
                            // objects fail isSuper and are left alone.
                            if ("onResume".equals(m.getMethodName()) && m.isSuper() && m.getMethod().getParameterTypes().length == 0) {
                                m.replace("$proceed($$); com.tendcloud.auto.AutoFragmentManager.onResume(this);");
                            }
                        } catch (NotFoundException e) {
                            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
                        }
                    }
                });
            } catch (CannotCompileException e) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e));
            }
        } else {
            LogUtils.getLogger().error("get or create method onResume failed in class " + cc.getName());
        }
    }

    private boolean isBaseFragment(CtClass cc) {
        try{
            // getSuperclass resolves the parent through the pool. A parent missing from the
            // classpath ends in the catch and counts as not a base fragment.
            CtClass scc=cc.getSuperclass();
            if(scc!=null){
                // Example: for MyFrag extends androidx.fragment.app.Fragment, the superclass name
                // equals the third entry and true is returned. For Child extends MyFrag, no entry
                // equals MyFrag's name, so the loop ends and false is returned.
                for(String sdkFragment:BASEFRAGMENT){
                    if(sdkFragment.equals(scc.getName())){
                        return true;
                    }
                }
            }else{
                return false;
            }
        }catch (NotFoundException ex){
            LogUtils.getLogger().error("NotFoundException when check isBaseFragment==>" + cc.getName());
            return false;
        }
        return false;
    }

    private boolean isFragment(CtClass cc) {
        return isAssignableFragment(cc);
    }

    private boolean isAssignableFragment(CtClass clazz) {
        try {

            // 跳过android/androidx包下的类
            if(clazz!=null){
                // getPackageName returns null for a class in the default package, which is
                // rejected. Classes under android. and androidx. are skipped, so the framework
                // fragments themselves are never rewritten.
                String pkName = clazz.getPackageName();
                if (pkName == null) {
                    return false;
                }
                if (pkName.startsWith("android.") || pkName.startsWith("androidx.")) {
                    return false;
                }
            }

            if (ccFragment == null) {
                // This lookup has no local try. If android.app.Fragment cannot be loaded, the
                // outer catch returns false, and no class is treated as a fragment while it stays
                // unloadable.
                ccFragment = AutoTrackClassPool.getPool().get("android.app.Fragment");
            }
            if (ccV4Fragment == null) {
                try {
                    // The support and AndroidX bases are optional. Load failures are swallowed and
                    // retried on the next call, since the field stays null.
                    ccV4Fragment = AutoTrackClassPool.getPool().get("android.support.v4.app.Fragment");
                } catch (Exception e) {;}
            }

            if (ccAndroidXFragment == null) {
                try {
                    ccAndroidXFragment = AutoTrackClassPool.getPool().get("androidx.fragment.app.Fragment");
                } catch (Exception e) {;}
            }

            boolean isAssignableFragment = false;
            boolean isAssignableV4Fragment = false;
            boolean isAssignableAndroidXFragment = false;

            // The clazz null checks let a null input fall through to false instead of calling
            // subtypeOf.
            if (ccFragment != null && clazz != null) {
                isAssignableFragment = clazz.subtypeOf(ccFragment);
            }

            // The checks run in order and stop at the first hit. Example: com.example.Foo extends
            // android.support.v4.app.Fragment fails the android.app check and passes the v4 check,
            // so the AndroidX check is skipped.
            if (!isAssignableFragment && ccV4Fragment != null && clazz != null) {
                isAssignableV4Fragment = clazz.subtypeOf(ccV4Fragment);
            }

            if (!isAssignableFragment && !isAssignableV4Fragment && ccAndroidXFragment != null && clazz != null) {
                isAssignableAndroidXFragment = clazz.subtypeOf(ccAndroidXFragment);
            }

            return isAssignableFragment || isAssignableV4Fragment || isAssignableAndroidXFragment;
        } catch (NotFoundException e) {
            LogUtils.getLogger().error("NotFoundException when check isAssignableFragment==>" + clazz.getName());
            return false;
        }
    }
}
