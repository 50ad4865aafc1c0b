package com.zenvifen.vpn.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // States of the QR login flow.
    sealed class QrLoginState {
        object Idle : QrLoginState()
        object LoadingToken : QrLoginState()
        /**
         * Only this state and Error carry data, so they compare by value, unlike the singleton
         * objects.
         */
        data class TokenReady(val reqToken: String) : QrLoginState()
        object Success : QrLoginState()
        data class Error(val message: String) : QrLoginState()
    }

}
