/*
 * Wakes peers on the local network whenever watched media or files change. start registers several
 * listeners on the main looper: a Wi-Fi/Ethernet network callback, content observers on the image
 * and video stores and on configured folder trees, recursive FileObservers under the Synced
 * directory, and DNS-SD discovery. Found services are queued and resolved one at a time into
 * targets. Every change source calls changed, which debounces into send. send signs one JSON line
 * per target with an HMAC and writes it over a short TCP connection on a background thread. Shared
 * collections are updated inside tasks posted to the main handler, so those updates run in order
 * on one thread.
 */
package com.caldaria.rivalpair

import android.content.Context
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/** Notifies discovered peers when local files change. */
internal object SyncWake {
    /**
     * Set synchronously by start and cleared by stop. Non-null means started, so it blocks a
     * second start and lets posted tasks and watchTree bail out.
     */
    private var context: Context? = null
    private var observer: ContentObserver? = null
    /**
     * Every FileObserver created by watch. Its size caps recursion at 4096, and stop stops each
     * one before clearing.
     */
    private var watchers = mutableListOf<FileObserver>()
    private var discovery: NsdManager.DiscoveryListener? = null
    /**
     * Resolved peers keyed by service name, mapped to address and port. Insertion order fixes the
     * send order, and re-resolving a name overwrites its entry.
     */
    private val targets = LinkedHashMap<String, Pair<InetAddress, Int>>()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Together with networkLost, tells onAvailable whether the network that just appeared differs
     * from the previous one.
     */
    private var lastNetwork: Network? = null
    private var networkLost = false
    /**
     * True while a resolveService call is outstanding, so at most one resolve runs at a time.
     */
    private var resolving = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Services found but not yet resolved, in discovery order.
     */
    private val pending = ArrayDeque<NsdServiceInfo>()

    // Peers whose next wake is sent with the "connect" reason instead of "change".
    private val connectEvents = LinkedHashSet<String>()

    // Prefix of every nonce; renewed when the device moves to another network.
    private var connectionSession = UUID.randomUUID().toString().replace("-", "")

    /**
     * Kept as a single instance so changed can cancel an already scheduled run with
     * removeCallbacks.
     */
    private val notify = Runnable { send() }

    @Synchronized
    fun start(c: Context) {
        // A call while already started is ignored. context is set before the post, so a second
        // start returns here even before the setup task has run.
        if (context != null) return
        context = c.applicationContext
        main.post {
            val c = context ?: return@post
            connectionSession = UUID.randomUUID().toString().replace("-", "")
            lastNetwork = null
            networkLost = false
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    main.post {
                        // A different network starts a new session and every known peer gets a connect wake.
                        if (networkLost || lastNetwork != null && lastNetwork != network) {
                            // Example: A lost and then A back sets networkLost, so the session
                            // renews. A then B without a loss renews because A differs from B. The
                            // first callback after start keeps the session, since lastNetwork is
                            // null.
                            connectionSession = UUID.randomUUID().toString().replace("-", "")
                        }
                        lastNetwork = network
                        networkLost = false
                        connectEvents.addAll(targets.keys)
                        // Goes through the debounce, so it merges with any other events arriving
                        // within 1.5 s.
                        changed()
                    }
                }

                override fun onLost(network: Network) {
                    main.post {
                        // Loss of a network other than the tracked one is ignored, so it neither
                        // clears lastNetwork nor forces a new session.
                        if (lastNetwork == network) {
                            lastNetwork = null
                            networkLost = true
                        }
                    }
                }
            }
            try {
                // Only Wi-Fi or Ethernet networks are requested. If registration throws, no
                // network callbacks arrive, and connect wakes come only from newly resolved peers.
                cm.registerNetworkCallback(
                    NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).build(),
                    networkCallback!!
                )
            } catch (_: Exception) {
            }
            val nsd = c.getSystemService(Context.NSD_SERVICE) as NsdManager
            // Media library changes trigger a wake.
            observer = object : ContentObserver(main) {
                override fun onChange(selfChange: Boolean) {
                    changed()
                }
            }
            try {
                // notifyForDescendants is true, so changes to individual items under the
                // collection URI are reported too.
                c.contentResolver.registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    observer!!
                )
                c.contentResolver.registerContentObserver(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    true,
                    observer!!
                )
                // Also watch every configured folder tree.
                val folders = FolderSync.folders(c)
                // Entries without a treeUri are skipped, and a URI that fails to register fails
                // alone without stopping the remaining folders.
                for (i in 0 until folders.length()) {
                    val uri = folders.getJSONObject(i).optString("treeUri")
                    if (uri.isNotEmpty()) {
                        try {
                            c.contentResolver.registerContentObserver(
                                Uri.parse(uri),
                                true,
                                observer!!
                            )
                        } catch (_: Exception) {
                        }
                    }
                }
            } catch (_: Exception) {
            }
            // Local synced copies are watched directly on disk.
            val synced = c.getExternalFilesDir("Synced")
            if (synced != null) watch(synced)
            discovery = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(type: String, code: Int) {}
                override fun onStopDiscoveryFailed(type: String, code: Int) {}
                override fun onDiscoveryStarted(type: String) {}
                override fun onDiscoveryStopped(type: String) {}

                // Services are queued rather than resolved directly because resolve handles one at
                // a time; posting keeps queue access on the main thread.
                override fun onServiceFound(service: NsdServiceInfo) {
                    main.post {
                        pending.add(service)
                        resolve(nsd)
                    }
                }

                override fun onServiceLost(service: NsdServiceInfo) {
                    // Forget a departed peer so a later file event cannot retry the dead address.
                    main.post {
                        targets.remove(service.serviceName)
                        connectEvents.remove(service.serviceName)
                    }
                }
            }
            try {
                nsd.discoverServices("_rivalpair-sync._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery!!)
            } catch (_: Exception) {
            }
        }
    }

    // Recursively watches a directory tree, up to 4096 watched directories.
    private fun watch(dir: File) {
        // Stops at non-directories and once 4096 observers exist. Each call adds one observer and
        // then recurses depth-first into the subdirectories.
        if (!dir.isDirectory || watchers.size >= 4096) return
        val watcher = object : FileObserver(
            dir.absolutePath,
            FileObserver.CLOSE_WRITE or FileObserver.MOVED_FROM or FileObserver.MOVED_TO or
                FileObserver.CREATE or FileObserver.DELETE or FileObserver.DELETE_SELF
        ) {
            override fun onEvent(event: Int, path: String?) {
                main.post {
                    // A directory that is created or moved in gets its own watcher, so files
                    // inside it are observed as well.
                    if (event and (CREATE or MOVED_TO) != 0 && path != null) {
                        File(dir, path).takeIf { it.isDirectory }?.let { watch(it) }
                    }
                    changed()
                }
            }
        }
        watchers.add(watcher)
        watcher.startWatching()
        dir.listFiles()?.filter { it.isDirectory }?.forEach { watch(it) }
    }

    // Resolves queued services one at a time.
    fun resolve(manager: NsdManager) {
        // Returns while a resolve is outstanding. Both listener callbacks clear resolving and call
        // back in, draining the queue one entry at a time.
        if (resolving || pending.isEmpty() || context == null) return
        resolving = true
        val info = pending.removeFirst()
        try {
            manager.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
                    main.post {
                        resolving = false
                        resolve(manager)
                    }
                }

                override fun onServiceResolved(info: NsdServiceInfo) {
                    main.post {
                        val host = info.host
                        // Only site-local addresses are kept, such as 192.168.x.x or 10.x.x.x.
                        // Other results are dropped but still advance the queue.
                        if (host != null && host.isSiteLocalAddress) {
                            // A name seen for the first time gets a connect wake; re-resolving a
                            // known name only updates its address and port.
                            if (!targets.containsKey(info.serviceName)) connectEvents.add(info.serviceName)
                            targets[info.serviceName] = host to info.port
                            changed()
                        }
                        resolving = false
                        resolve(manager)
                    }
                }
            })
        } catch (_: Exception) {
            // The queue is not restarted here. The next onServiceFound calls resolve again and
            // continues from the remaining entries.
            resolving = false
        }
    }

    /**
     * Adds another tree to the existing observer after start. It does nothing before start or
     * after stop, and registration errors are ignored.
     */
    fun watchTree(uri: Uri) {
        val c = context ?: return
        val current = observer ?: return
        try {
            c.contentResolver.registerContentObserver(uri, true, current)
        } catch (_: Exception) {
        }
    }

    /** Debounced wake: rapid bursts of change notifications coalesce into one notification. */
    fun changed() {
        // Example: events at 0 s, 1 s and 2 s each cancel and repost, so send runs once, at 3.5 s.
        main.removeCallbacks(notify)
        main.postDelayed(notify, 1_500)
    }

    private fun send() {
        val c = context ?: return
        // Reasons are captured and connectEvents cleared before the early return, so connect marks
        // are consumed even when nothing is sent.
        val discovered = targets.map {
            Triple(it.key, it.value, if (connectEvents.contains(it.key)) "connect" else "change")
        }
        connectEvents.clear()
        // Nothing is sent when no targets are known or when LinkService.active is false.
        if (discovered.isEmpty() || !LinkService.active) return
        // Copied on the main thread so the worker uses the session current at send time, even if a
        // network change renews it meanwhile.
        val session = connectionSession
        Thread {
            // Peers are tried in order on one thread. A failure for one, including the 1.5 s
            // connect timeout, moves on to the next.
            for ((_, target, reason) in discovered) try {
                // Nonce: the connection session followed by 16 random bytes.
                val nonce = session + ByteArray(16).also { SecureRandom().nextBytes(it) }
                    .joinToString("") { "%02x".format(it) }
                // Seconds since the epoch.
                val stamp = System.currentTimeMillis() / 1_000
                val id = LinkIdentity.id(c)
                // The key is the Base64-decoded LinkIdentity.token. The MAC covers id, stamp,
                // nonce and reason joined by newlines, and is hex-encoded to 64 characters.
                val mac = Mac.getInstance("HmacSHA256").apply {
                    init(SecretKeySpec(Base64.decode(LinkIdentity.token(c), Base64.DEFAULT), "HmacSHA256"))
                }.doFinal("$id\n$stamp\n$nonce\n$reason".toByteArray()).joinToString("") { "%02x".format(it) }
                // One newline-terminated JSON object per connection. The socket closes right after
                // writing, and no reply is read.
                val event = JSONObject().put("id", id).put("stamp", stamp).put("nonce", nonce).put("mac", mac)
                    .put("reason", reason)
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(target.first, target.second), 1_500)
                    socket.getOutputStream().write((event.toString() + "\n").toByteArray())
                }
            } catch (_: Exception) {
                // Unreachable peers are skipped.
            }
        }.start()
    }

    @Synchronized
    fun stop() {
        // Stopping when not started does nothing. context is nulled at once so start can run
        // again, while the cleanup is posted and uses the captured c.
        val c = context ?: return
        context = null
        main.post {
            main.removeCallbacks(notify)
            watchers.forEach { it.stopWatching() }
            watchers.clear()
            observer?.let {
                try {
                    c.contentResolver.unregisterContentObserver(it)
                } catch (_: Exception) {
                }
            }
            observer = null
            discovery?.let {
                try {
                    (c.getSystemService(Context.NSD_SERVICE) as NsdManager)
                        .stopServiceDiscovery(it)
                } catch (_: Exception) {
                }
            }
            discovery = null
            networkCallback?.let {
                try {
                    (c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                        .unregisterNetworkCallback(it)
                } catch (_: Exception) {
                }
            }
            networkCallback = null
            lastNetwork = null
            // Clearing targets and pending means a later start rediscovers every peer, and each
            // one gets a connect wake again.
            targets.clear()
            connectEvents.clear()
            pending.clear()
            resolving = false
        }
    }
}
