// Stand-in for the Baidu Frontia SDK's Application base (com.baidu.frontia.FrontiaApplication):
// the real one sets up the push SDK, which cannot be had here.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
