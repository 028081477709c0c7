/*
 * Application class that runs the base setup first, then initialises Global once per process.
 */
package com.quatetra.mimi;

import com.baidu.frontia.FrontiaApplication;
import com.quatetra.mimi.utils.Global;

public class MimiApplication extends FrontiaApplication {

    @Override  
    public void onCreate() {  
        super.onCreate();  
        Global.init(this); 
    }  
}
