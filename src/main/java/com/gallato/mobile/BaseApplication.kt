package com.gallato.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import com.gallato.androidlib.App

/**
 * The application of the app: the library's App, plus the application context and whether the
 * device is online, for the screens' presenters.
 */
class BaseApplication : App() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext

        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        hasInternet = connectivityManager.activeNetworkInfo?.isConnected == true
        // Kept up to date from then on: a network that is lost may leave another one connected.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    hasInternet = true
                }

                override fun onLost(network: Network) {
                    hasInternet = connectivityManager.activeNetworkInfo?.isConnected == true
                }
            })
    }

    companion object {
        lateinit var context: Context

        @Volatile
        var hasInternet: Boolean = false
    }
}
