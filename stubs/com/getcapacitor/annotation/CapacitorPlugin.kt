// Stand-in for Capacitor's plugin annotations (com.getcapacitor.annotation), the host program that
// loads this plug-in. Only what AutoFlowNativePlugin uses; the Bridge stand-in reads them.
package com.getcapacitor.annotation

/** Names a plugin for the bridge and declares the permission aliases it asks for. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String = "", val permissions: Array<Permission> = [])

/** One alias and the Android permissions it stands for. */
@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(val alias: String = "", val strings: Array<String> = [])

/** Marks a method that [com.getcapacitor.Plugin.requestPermissionForAlias] calls back by name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback
