package com.example.voximessanger

import android.app.Activity
import android.app.Application

/** The application class: MainActivity hands itself over here when it is created. */
class VoxiApplication : Application() {

    private var currentActivity: Activity? = null

    fun setCurrentActivity(activity: Activity) {
        currentActivity = activity
    }
}
