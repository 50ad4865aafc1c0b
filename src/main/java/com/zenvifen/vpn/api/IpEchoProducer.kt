/*
 * Launches one concurrent fetchEcho per echo URL, each sending valid IPs into this channel.
 */
package com.zenvifen.vpn.api

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

fun ProducerScope<String>.launchIpEchoes(service: ApiService) {
        for (candidate in service.ipEchoUrls) launch { fetchEcho(service, candidate) }
    }
