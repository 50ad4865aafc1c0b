package com.zenvifen.vpn.viewmodel

import android.app.Application
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.vpn.XrayVpnService
import kotlinx.coroutines.flow.FlowCollector

/** SRP: тактика. Сборщик ошибок сервиса.
 *  На непустую ошибку: сбрасывает ошибку в сервисе, фиксирует итог connect как «fail»,
 *  переводит VpnState в Error и показывает тост с текстом ошибки. */
internal class ErrorCollector(private val model: MainViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null means no error. The outcome is recorded as fail before the state becomes Error and
        // the toast is shown.
        val err = value ?: return
        XrayVpnService.clearError()
        model.finishConnect("fail", err)
        model._vpnState.value = VpnState.Error
        FoxToast.show(model.getApplication<Application>(), err)
    }
}
