package domain.repository

import android.net.Uri
import codec.StringDecoder
import config.ApiConfig
import domain.data.DomainRepository as DomainDao
import domain.db.ApiDomainDbEntity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import network.HostInterceptor
import remoteconfig.RemoteConfigManager

class DynamicDomainRepository(
    private val remoteConfig: RemoteConfigManager,
    private val db: DomainDao,
    private val hostInterceptor: HostInterceptor,
    val scope: CoroutineScope,
) : DynamicDomainProvider {

    /** Completed with the first host [setActualDomain] reports. */
    private val actualDomain = CompletableDeferred<String>()

    private val started = AtomicBoolean(false)

    /**
     * First initialization and later updates go to separate listeners. Only updates apply the
     * received list.
     */
    override fun setActualDomain(callback: suspend (String) -> Unit) {
        started.set(true)
        val report: suspend (String) -> Unit = { host -> actualDomain.complete(host); callback(host) }
        remoteConfig.observeDomains(
            onFirstInitialization = SetActualDomainListener(this, report),
            onUpdate = DomainsUpdateCallback(this, report),
        )
    }

    /**
     * Runs the request in [block] once the host interceptor has the actual domain. The first
     * request starts [setActualDomain] when nothing has yet.
     */
    override suspend fun withDomain(block: suspend () -> Unit) {
        if (started.compareAndSet(false, true)) setActualDomain {}
        actualDomain.await()
        block()
    }

    /**
     * Применить список доменов из конфигурации: сверить со списком в БД,
     * при несовпадении перезаписать, выбрать активный домен и записать его
     * хост в [hostInterceptor]. Если [isUpdate]=false — сбросить на основной.
     * В конце обязательно [callback] с актуальным хостом.
     */
    suspend fun applyDomains(
        isUpdate: Boolean,
        parsedUrls: List<String>,
        callback: suspend (String) -> Unit,
    ) {
        val dbDomains = db.getAllDomains()
        // Without an update the stored list is left untouched and the default host is used.
        if (!isUpdate) {
            val resetHost = defaultHost()
            hostInterceptor.setCurrentHost(resetHost)
            callback(resetHost)
            return
        }

        // Stored rows must match the new list in both length and order. For example, stored [a, b]
        // against new [b, a] triggers a rewrite.
        val matches = dbDomains.size == parsedUrls.size &&
            parsedUrls.indices.all { index -> dbDomains[index].domain == parsedUrls[index] }
        if (!matches) {
            db.deleteAll()
            // Known domains keep their active and blocked flags. Id 0 makes Room assign a fresh
            // key.
            val rewritten = parsedUrls.indices.map { index ->
                val existing = dbDomains.find { domain -> domain.domain == parsedUrls[index] }
                if (existing != null) {
                    existing.copy(id = 0)
                } else {
                    ApiDomainDbEntity(
                        type = 1,
                        domain = parsedUrls[index],
                        active = false,
                        blocked = false,
                    )
                }
            }
            db.insertAll(rewritten)
        }

        // With no domains stored, the default host is used.
        val currentActual = pickActiveDbDomain()
        val newHost = if (currentActual == null) {
            defaultHost()
        } else {
            extractHost(currentActual.domain)
        }
        hostInterceptor.setCurrentHost(newHost)
        callback(newHost)
    }

    /**
     * Хост из [ApiConfig.API_URL], расшифрованный в рантайме.
     * Используется как последний fallback и для сброса.
     */
    fun defaultHost(): String {
        val raw = StringDecoder.decode(ApiConfig.API_URL)
        return Uri.parse(raw).host.orEmpty()
    }

    /**
     * Спросить БД об активном домене. Если активного ещё нет — назначить
     * активным первый домен. Возвращает null только когда доменов нет.
     */
    private suspend fun pickActiveDbDomain(): ApiDomainDbEntity? {
        // If no row is active, the first row from the DAO is marked active and saved.
        var active = db.getActiveDomain()
        if (active == null) {
            val first = db.getFirstDomain()
            if (first != null) {
                active = first.copy(active = true)
                db.updateDomain(active)
            }
        }
        return active
    }

    /**
     * Извлечь хост из URL. Если Uri не дал хоста — берём всё после `//`
     * до первого `?` или `/`; если строка пуста или результат не похож
     * на хост — основной хост.
     */
    private fun extractHost(rawUrl: String): String {
        if (rawUrl.isEmpty()) return defaultHost()
        return try {
            val uri = Uri.parse(rawUrl)
            val host = uri.host
            if (host != null) {
                host
            } else {
                // Не хватает схемы — обрезаем всё до первого '/' или '?'
                val afterScheme = rawUrl.substringAfter("//", rawUrl)
                val candidate = afterScheme
                    .substringBefore("?")
                    .substringBefore("/")
                // The candidate needs an inner dot, so "h", ".h" and "h." fall back to the default
                // host.
                if (candidate.contains(".") && !candidate.endsWith(".") && !candidate.startsWith(".")) {
                    candidate
                } else {
                    defaultHost()
                }
            }
        } catch (_: Exception) {
            defaultHost()
        }
    }

    /**
     * Пометить активный домен как заблокированный и перейти к следующему.
     * Возвращает пару (найден ли следующий домен, новый хост); хост
     * записывается в [hostInterceptor].
     */
    override suspend fun updateActualDomain(): Pair<Boolean, String> {
        val current = pickActiveDbDomain() ?: run {
            val host = defaultHost()
            hostInterceptor.setCurrentHost(host)
            return false to host
        }
        // The current domain is deactivated and blocked before picking again, so the next pick
        // looks for another row.
        db.updateDomain(current.copy(active = false, blocked = true))
        // When no row can be picked, the result is false with the default host.
        val next = pickActiveDbDomain() ?: run {
            val host = defaultHost()
            hostInterceptor.setCurrentHost(host)
            return false to host
        }
        val host = extractHost(next.domain)
        hostInterceptor.setCurrentHost(host)
        return true to host
    }
}
