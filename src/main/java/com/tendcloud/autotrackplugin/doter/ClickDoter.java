/*
 * Rewrites listener-registration calls inside a class's method bodies during Javassist
 * instrumentation. Each registered Android listener is first handed to a matching static factory
 * in com.tendcloud.auto, and the factory's result is what the original setter receives. Javassist
 * calls edit once per method call it finds. edit picks a branch by method name, then checks that
 * the called method's declaring class is a subtype of the expected widget and that its single
 * parameter is the expected listener type before replacing the call. Widget and listener CtClass
 * handles come from AutoTrackClassPool and are kept in static fields shared by every instance.
 */
package com.tendcloud.autotrackplugin.doter;

import com.tendcloud.autotrackplugin.AutoTrackClassPool;
import com.tendcloud.autotrackplugin.AutoTrackInjector;
import com.tendcloud.autotrackplugin.test.LogUtils;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * One instance is built per class and method being instrumented, but all widget and listener
 * handles are static, so lookups done by one instance are seen by the next.
 */
public class ClickDoter extends ExprEditor {

    /**
     * The class being instrumented; it labels every log line and is the class passed to
     * AutoTrackInjector.setModify.
     */
    private CtClass cc;
    private CtMethod cm;

    /**
     * Widget types used by the isAssignable checks. View, RatingBar and SeekBar are kept after the
     * first successful lookup, while the others are fetched again on every check.
     */
    private static CtClass ccView;
    private static CtClass ccAdapterView;
    private static CtClass ccCompoundButton;
    private static CtClass ccRadioGroup;
    private static CtClass ccRatingBar;
    private static CtClass ccSeekBar;

    /**
     * Written by both ViewPager checks, so it holds whichever of the support or AndroidX ViewPager
     * was fetched last.
     */
    private static CtClass ccViewPager;
    /**
     * Listener types filled in by the constructor. Each is null when its lookup failed, and
     * ccOnPageChangeListener also stays null when neither ViewPager is in the pool.
     */
    private static CtClass ccOnClickListener;
    private static CtClass ccOnItemClickListener;
    private static CtClass ccOnCheckChangeListener;
    private static CtClass ccRadioGroupOnCheckChangeListener;
    private static CtClass ccOnPageChangeListener;
    private static CtClass  ccOnRatingBarChangeListener;
    private static CtClass  ccOnSeekBarChangeListener;

    public ClickDoter(CtClass cc, CtMethod cm) {
        this.cc = cc;
        this.cm = cm;

        // listener types are looked up once, on the first instance
        if (ccOnClickListener == null) {
            // Only ccOnClickListener guards this block, so if its lookup returned null, every
            // later constructor repeats all of these lookups.
            ccOnClickListener = getCtClassFromPool("android.view.View$OnClickListener");
            ccOnItemClickListener = getCtClassFromPool("android.widget.AdapterView$OnItemClickListener");
            ccOnCheckChangeListener = getCtClassFromPool("android.widget.CompoundButton$OnCheckedChangeListener");
            ccRadioGroupOnCheckChangeListener = getCtClassFromPool("android.widget.RadioGroup$OnCheckedChangeListener");
            // The support library wins when both ViewPagers are in the pool. edit then fetches the
            // AndroidX listener type on demand instead.
            if(isSupportViewPager()) {
                ccOnPageChangeListener = getCtClassFromPool("android.support.v4.view.ViewPager$OnPageChangeListener");
            }else if(isAndroidXViewPager()){
                ccOnPageChangeListener = getCtClassFromPool("androidx.viewpager.widget.ViewPager$OnPageChangeListener");
            }
            ccOnRatingBarChangeListener = getCtClassFromPool("android.widget.RatingBar$OnRatingBarChangeListener");
            ccOnSeekBarChangeListener = getCtClassFromPool("android.widget.SeekBar$OnSeekBarChangeListener");
        }
    }


    /**
     * Returns null instead of throwing when the name can't be loaded, so the static fields it
     * fills, and their users, must tolerate null.
     */
    private CtClass getCtClassFromPool(String name) {
        CtClass cc = null;
        try {
            cc = AutoTrackClassPool.getPool().get(name);
        } catch (Exception e) {
            LogUtils.getLogger().error("class not found:" + name);
        }
        return cc;
    }

    /**
     * Each branch follows the same steps: log the call, test the receiver type and the parameter
     * type, replace the call if both pass, then mark the enclosing class as modified. Calls with
     * any other name are left untouched.
     */
    @Override
    public void edit(MethodCall m) throws CannotCompileException {

        if (m.getMethodName().equals("setOnClickListener")) {
            try {
                LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName());
                // For a call like button.setOnClickListener(l), the resolved method is declared in
                // android.view.View, which passes the subtype test. Its one parameter is named
                // android.view.View$OnClickListener, which passes the parameter test.
                if (!isAssignableView(m) || !checkParamsCountAndType(m, ccOnClickListener)) {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===> not subclass of android.view.View");
                } else {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===>replcae ok");
                    // $$ is the original argument list and $proceed the original call. The setter
                    // still runs on the same receiver, but with the factory's return value as its
                    // argument.
                    m.replace("$proceed(com.tendcloud.auto.AutoOnClickListener.getAutoOnClickListener($$));");
                }
                // Runs for every call with a matching name, including calls rejected above, so the
                // class is marked modified even when nothing was replaced.
                if (!AutoTrackInjector.hasModify(cc)) {
                    AutoTrackInjector.setModify(cc);
                }
            } catch (Exception e) {
                // Catching Exception also absorbs a CannotCompileException from replace. A failing
                // call site is logged and editing continues with the next call.
                LogUtils.getLogger().error("check setOnClickListener error\n" + LogUtils.getStackTrace(e));
            }

        } else if (m.getMethodName().equals("setOnItemClickListener")) {
            try {
                LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName());
                if (!isAssignableAdapterView(m) || !checkParamsCountAndType(m, ccOnItemClickListener)) {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===> not subclass of android.widget.AdapterView");
                } else {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===>replcae ok");
                    m.replace("$proceed(com.tendcloud.auto.AutoOnItemClickListener.getAutoOnItemClickListener($$));");
                }
                if (!AutoTrackInjector.hasModify(cc)) {
                    AutoTrackInjector.setModify(cc);
                }
            } catch (Exception e) {
                LogUtils.getLogger().error("check setOnItemClickListener error\n" + LogUtils.getStackTrace(e));
            }
        } else if (m.getMethodName().equals("setOnCheckedChangeListener")) {
            try {
                LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName());
                // CompoundButton is tried first. RadioGroup's setter has the same name but takes
                // RadioGroup$OnCheckedChangeListener, so the parameter check keeps the two cases
                // apart.
                if (isAssignableCompoundButton(m) && checkParamsCountAndType(m, ccOnCheckChangeListener)) {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===>replcae ok");
                    m.replace("$proceed(com.tendcloud.auto.AutoOnCheckedChangeListener.getOnCheckChangeListener($$));");
                } else if (isAssignableRadioGroup(m) && checkParamsCountAndType(m, ccRadioGroupOnCheckChangeListener)) {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===>replcae ok");
                    m.replace("$proceed(com.tendcloud.auto.AutoGroupRadioOnCheckedChangeListener.getOnCheckChangeListener($$));");
                } else {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===> not subclass of android.widget.RadioGroup or android.widget.CompoundButton");
                }
                if (!AutoTrackInjector.hasModify(cc)) {
                    AutoTrackInjector.setModify(cc);
                }
            } catch (Exception e) {
                LogUtils.getLogger().error("check setOnCheckedChangeListener error\n" + LogUtils.getStackTrace(e));
            }

        } else if (m.getMethodName().equals("setOnPageChangeListener") || m.getMethodName().equals("addOnPageChangeListener")) {
            // Both method names lead to the same checks and the same replacement.
            try {
                LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName());
                // The support branch compares against the listener type resolved at construction,
                // the AndroidX branch against AndroidX's own listener type.
                if (isAssignableViewPager(m) && checkParamsCountAndType(m, ccOnPageChangeListener)) {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===>replcae ok");
                    // $0 is the call's target, so the factory receives the ViewPager itself ahead
                    // of the listener.
                    m.replace("$proceed(com.tendcloud.auto.AutoOnPageChangeListener.getAutoOnPageChangeListener($0,$$));");
                }
                else if(isAssignableAndroidXViewPager(m) && checkParamsCountAndType(m, getCtClassFromPool("androidx.viewpager.widget.ViewPager$OnPageChangeListener"))){
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===>replcae ok");
                    m.replace("$proceed(com.tendcloud.auto.AutoXOnPageChangeListener.getAutoOnPageChangeListener($0,$$));");
                }
                else {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===> not subclass of ViewPager");
                }
                if (!AutoTrackInjector.hasModify(cc)) {
                    AutoTrackInjector.setModify(cc);
                }
            } catch (Exception e) {
                LogUtils.getLogger().error("check setOnPageChangeListener error\n" + LogUtils.getStackTrace(e));
            }



        }else if (m.getMethodName().equals("setOnRatingBarChangeListener")) {
            try {
                LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName());
                if (isAssignableRatingBar(m) && checkParamsCountAndType(m, ccOnRatingBarChangeListener)) {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===>replcae ok");
                    m.replace("$proceed(com.tendcloud.auto.AutoOnRatingBarChangeListener.getOnRatingBarChangeListener($$));");
                } else {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===> not subclass of android.widget.RatingBar");
                }
                if (!AutoTrackInjector.hasModify(cc)) {
                    AutoTrackInjector.setModify(cc);
                }
            } catch (Exception e) {
                // Unlike the earlier branches, this one logs no stack trace.
                LogUtils.getLogger().error("check setOnRatingBarChangeListener error\n");
            }

        }else if (m.getMethodName().equals("setOnSeekBarChangeListener")) {
            try {
                LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName());
                if (isAssignableSeekBar(m) && checkParamsCountAndType(m, ccOnSeekBarChangeListener)) {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===>replcae ok");
                    m.replace("$proceed(com.tendcloud.auto.AutoOnSeekBarChangeListener.getOnSeekBarChangeListener($$));");
                } else {
                    LogUtils.getLogger().info(cc.getName() + "===>" + m.getClassName() + "." + m.getMethodName() + "===> not subclass of android.widget.SeekBar");
                }
                if (!AutoTrackInjector.hasModify(cc)) {
                    AutoTrackInjector.setModify(cc);
                }
            } catch (Exception e) {
                LogUtils.getLogger().error("check setOnSeekBarChangeListener error\n");
            }

        }

    }

    /**
     * Compares the resolved method's parameter types with paramTypes by fully qualified name,
     * position by position. The counts must match, so the single-listener calls in edit accept
     * only one-parameter overloads. Zero expected and zero actual yields true. A null entry in
     * paramTypes throws NullPointerException here, which isn't caught locally and ends in edit's
     * catch. Returns false when the called method can't be resolved.
     */
    private boolean checkParamsCountAndType(MethodCall m, CtClass... paramTypes) {
        try {
            CtClass[] methodParamTypes = m.getMethod().getParameterTypes();
            if (methodParamTypes.length == paramTypes.length) {
                if (methodParamTypes.length == 0) {
                    return true;
                } else {
                    for (int i = 0; i < methodParamTypes.length; i++) {
                        if (!methodParamTypes[i].getName().equals(paramTypes[i].getName())) {
                            return false;
                        }
                    }
                    return true;
                }
            } else {
                return false;
            }
        } catch (NotFoundException e) {
            LogUtils.getLogger().error("checkParamsCountAndType error\n");
        }
        return false;
    }

    private boolean isAssignableViewPager(MethodCall m) {

        CtClass clazz = null;

        try {
            // clazz was just set to null, so this lookup runs on every call and overwrites the
            // shared ccViewPager. A missing support class raises NotFoundException, which leads to
            // a false result.
            if (clazz == null) {
                ccViewPager = AutoTrackClassPool.getPool().get("android.support.v4.view.ViewPager");
            }
            clazz = m.getMethod().getDeclaringClass();
            if (ccViewPager != null && clazz != null) {

                return clazz.subtypeOf(ccViewPager);
            } else {
                return false;
            }
        } catch (NotFoundException e) {
            LogUtils.getLogger().error("v4.ViewPager is not found");
        }
        return false;
    }

    /**
     * The same test against the AndroidX ViewPager. It runs after the support check in edit and
     * overwrites ccViewPager again, so neither check can rely on the other's value.
     */
    private boolean isAssignableAndroidXViewPager(MethodCall m) {

        CtClass clazz = null;

        try {
            if (clazz == null) {
                ccViewPager = AutoTrackClassPool.getPool().get("androidx.viewpager.widget.ViewPager");
            }
            clazz = m.getMethod().getDeclaringClass();
            if (ccViewPager != null && clazz != null) {

                return clazz.subtypeOf(ccViewPager);
            } else {
                return false;
            }
        } catch (NotFoundException e) {
            LogUtils.getLogger().error("androidX.ViewPager is not found");
        }
        return false;
    }

    private boolean isAssignableRadioGroup(MethodCall m) {

        CtClass clazz = null;

        try {
            // The guard tests the fresh local, so RadioGroup is fetched from the pool on every
            // call.
            if (clazz == null) {
                ccRadioGroup = AutoTrackClassPool.getPool().get("android.widget.RadioGroup");
            }
            clazz = m.getMethod().getDeclaringClass();
            if (ccRadioGroup != null && clazz != null) {

                return clazz.subtypeOf(ccRadioGroup);
            } else {
                return false;
            }
        } catch (NotFoundException e) {
            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
        }
        return false;
    }

    /**
     * The same uncached subtype test as the RadioGroup check, against
     * android.widget.CompoundButton. A CheckBox or Switch call resolves to the setter declared in
     * CompoundButton.
     */
    private boolean isAssignableCompoundButton(MethodCall m) {

        CtClass clazz = null;

        try {
            if (clazz == null) {
                ccCompoundButton = AutoTrackClassPool.getPool().get("android.widget.CompoundButton");
            }
            clazz = m.getMethod().getDeclaringClass();
            if (ccCompoundButton != null && clazz != null) {

                return clazz.subtypeOf(ccCompoundButton);
            } else {
                return false;
            }
        } catch (NotFoundException e) {
            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
        }
        return false;
    }

    /**
     * The same uncached test against android.widget.AdapterView. For example,
     * listView.setOnItemClickListener resolves to the method declared in AdapterView, which
     * passes.
     */
    private boolean isAssignableAdapterView(MethodCall m) {

        CtClass clazz = null;

        try {
            if (clazz == null) {
                ccAdapterView = AutoTrackClassPool.getPool().get("android.widget.AdapterView");
            }
            clazz = m.getMethod().getDeclaringClass();
            if (ccAdapterView != null && clazz != null) {

                return clazz.subtypeOf(ccAdapterView);
            } else {
                return false;
            }
        } catch (NotFoundException e) {
            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
        }
        return false;
    }

    /**
     * Unlike the checks above, this one caches View after the first successful lookup. subtypeOf
     * counts a class as its own subtype, so a method declared directly in View passes.
     */
    private boolean isAssignableView(MethodCall m) {

        CtClass clazz = null;

        try {
            if (ccView == null) {
                ccView = AutoTrackClassPool.getPool().get("android.view.View");
            }
            // This is the declaring class of the resolved method, not the receiver's static type.
            // A call through a Button variable therefore yields View when Button doesn't redeclare
            // the setter.
            clazz = m.getMethod().getDeclaringClass();
            if (ccView != null && clazz != null) {

                return clazz.subtypeOf(ccView);
            } else {
                return false;
            }
        } catch (NotFoundException e) {
            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
        }
        return false;
    }

    /**
     * Reports whether the pool can load the support ViewPager. The loaded class isn't kept, and
     * any exception counts as absent and is logged.
     */
    private boolean isSupportViewPager() {

        try {

            AutoTrackClassPool.getPool().get("android.support.v4.view.ViewPager");
            return true;

        } catch (Exception e) {
            LogUtils.getLogger().error("v4.ViewPager not found");
            return false;
        }

    }

    /**
     * Consulted by the constructor only when the support ViewPager is absent.
     */
    private boolean isAndroidXViewPager() {

        try {

            AutoTrackClassPool.getPool().get("androidx.viewpager.widget.ViewPager");
            return true;

        } catch (Exception e) {
            LogUtils.getLogger().error("androidX.ViewPager not found");
            return false;
        }

    }

    /**
     * The same declaring-class subtype test as the other isAssignable checks, with RatingBar cached
     * after the first lookup.
     */
    private boolean isAssignableRatingBar(MethodCall m) {

        CtClass clazz = null;

        try {
            if (ccRatingBar == null) {
                ccRatingBar = AutoTrackClassPool.getPool().get("android.widget.RatingBar");
            }
            clazz = m.getMethod().getDeclaringClass();
            // ClassPool.get throws instead of returning null, so past a successful lookup only
            // clazz can make this false.
            if (ccRatingBar != null && clazz != null) {

                return clazz.subtypeOf(ccRatingBar);
            } else {
                return false;
            }
        } catch (NotFoundException e) {
            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
        }
        return false;

    }

    /**
     * The same cached test as the RatingBar check, against android.widget.SeekBar. A failed lookup
     * leaves the field null, so the next call tries again.
     */
    private boolean isAssignableSeekBar(MethodCall m) {

        CtClass clazz = null;

        try {
            if (ccSeekBar == null) {
                ccSeekBar = AutoTrackClassPool.getPool().get("android.widget.SeekBar");
            }
            clazz = m.getMethod().getDeclaringClass();
            if (ccSeekBar != null && clazz != null) {

                return clazz.subtypeOf(ccSeekBar);
            } else {
                return false;
            }
        } catch (NotFoundException e) {
            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
        }
        return false;

    }
}
