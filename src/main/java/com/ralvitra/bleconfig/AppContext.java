/*
 * A static, mutable Android Context holder; it is null until some code assigns it.
 */
package com.ralvitra.bleconfig;

import android.content.Context;

public class AppContext
{
   public static Context context;
}
