/*
 * Points a dnsjava lookup at the DNS servers of the device's current network, so it asks those
 * servers and not the ones dnsjava picks itself.
 */
package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Sends the lookup to the DNS servers of the active network, over TCP,
 * where it lists any; otherwise the resolver already set stays.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A missing active network or link properties becomes an empty list, which leaves the resolver
    // untouched.
    val dnsServers = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers.orEmpty()
    if (dnsServers.isNotEmpty()) {
        // Each server gets its own SimpleResolver on the standard DNS port, and the
        // ExtendedResolver applies TCP to all of them.
        setResolver(ExtendedResolver(dnsServers.map(::SimpleResolver)).apply { setTCP(true) })
    }
}
