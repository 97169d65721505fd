/*
 * Gradle plugin entry point: when it is applied, it looks up the Android application extension and
 * registers an InjectTransform built from the project, so the Android build runs that transform
 * over the compiled classes.
 */
package com.tendcloud.autotrackplugin

import com.android.build.gradle.AppExtension

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * 该类是自动统计插件项目中的主类，负责将这个插件类与Transform类注册到android gradle插件环境中。
 */
class AutoTrackPluginImpl implements Plugin<Project> {
    //在app的build.gradle文件中应用本插件时，就会调用apply方法
    @Override
    void apply(Project project) {
        println("插件成功")
        def android = project.extensions.getByType(AppExtension)
        def trans = new InjectTransform(project)

        //向android环境注册这个transform（transform是android gradle插件提供的一种接口）
        android.registerTransform(trans)

    }



}
