/*
 * Registers the WajedRinger module with React Native and adds no view managers, so it provides
 * native methods only and no UI components.
 */
package dz.wajed.client

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class WajedRingerPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext) =
        listOf<NativeModule>(WajedRinger(context))

    override fun createViewManagers(context: ReactApplicationContext): MutableList<ViewManager<*, *>> =
        mutableListOf()
}
