// Stand-in for the site's PHP API, which can't be had here: a small working replacement of every path
// of data/api/ApiService.kt that the app calls, with its state in memory, on 127.0.0.1 and a free
// port. Sessions ride on the PHPSESSID cookie, as the site's do. Started in-process by the tests and by
// RunApp (the README's start command). The Flow / PayPal checkouts are billing services: their pages
// here always answer unpaid; only a test's own call (markPaid) marks an order paid.
package com.example.avisonettop.stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class ApiStandIn {
    private val server = MockWebServer()
    private val gson = Gson()
    lateinit var url: String
        private set

    // State, filled by seed().
    private var nextId = 1
    val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, Session>()
    private val rememberTokens = mutableMapOf<String, Int>()
    val ads = mutableListOf<AdRecord>()
    private val likes = mutableSetOf<Pair<Int, Int>>()
    val blocks = mutableListOf<Block>()
    val reviews = mutableListOf<Map<String, Any?>>()
    val reports = mutableListOf<Map<String, Any?>>()
    val chatThreads = mutableListOf<ChatThreadRecord>()
    val chatMessages = mutableListOf<ChatMessageRecord>()
    val guestThreads = mutableListOf<GuestThread>()
    val guestMessages = mutableListOf<GuestMessage>()
    val posts = mutableListOf<Post>()
    val comments = mutableListOf<Comment>()
    val orders = mutableListOf<Order>()
    val presence = mutableListOf<Triple<String, String, Int?>>()
    val passwordResets = mutableListOf<String>()
    /** The path of every request received, in order. */
    val requests = mutableListOf<String>()
    private val files = mutableMapOf<String, Pair<String, ByteArray>>()
    private val categories = listOf(1 to "Vehiculos", 2 to "Inmuebles", 3 to "Servicios", 4 to "Tecnologia")
    private val places = listOf(
        Place(1, 0, "Chile"), Place(2, 0, "Argentina"),
        Place(10, 1, "Metropolitana"), Place(11, 1, "Valparaiso"), Place(20, 2, "Buenos Aires"),
        Place(100, 10, "Santiago"), Place(110, 11, "Vina del Mar"), Place(200, 20, "La Plata"),
        Place(1000, 100, "Providencia"), Place(1001, 100, "Nunoa"), Place(1100, 110, "Recreo"), Place(2000, 200, "Centro")
    )
    private val services = listOf(mapOf("id_service" to 1, "name" to "Destacado 7 dias", "price" to "4990", "duration_days" to 7),
        mapOf("id_service" to 2, "name" to "Destacado 30 dias", "price" to "14990", "duration_days" to 30))
    var latestVersionCode = 178677490
    var updateMandatory = false

    fun start(): ApiStandIn {
        seed()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@ApiStandIn) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${server.port}/"
        return this
    }

    fun shutdown() = server.shutdown()

    /** Back to the seeded records, for a test that starts clean. */
    @Synchronized
    fun reset() {
        listOf(users, ads, blocks, reviews, reports, chatThreads, chatMessages, guestThreads, guestMessages, posts, comments, orders, presence, passwordResets, requests)
            .forEach { it.clear() }
        sessions.clear(); rememberTokens.clear(); likes.clear(); files.clear()
        nextId = 1
        latestVersionCode = 178677490
        updateMandatory = false
        seed()
    }

    /** The two-factor code that a login of this user is waiting for, as the e-mail would carry it. */
    @Synchronized
    fun twoFactorCode(email: String): String? = sessions.values.firstOrNull { it.pendingUserId == user(email)?.id }?.code

    @Synchronized
    fun markPaid(orderId: Int) {
        orders.first { it.id == orderId }.status = "paid"
    }

    /** Another user writes in a chat thread, as if from their own device. */
    @Synchronized
    fun postChatMessage(threadId: Int, senderEmail: String, text: String) {
        chatMessages += ChatMessageRecord(next(), threadId, user(senderEmail)!!.id, "text", text, null, now())
    }

    fun user(email: String) = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun next() = nextId++
    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    private fun seed() {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = Color(0x62, 0x00, 0xEE); fillRect(0, 0, 64, 64) } }
        files["uploads/demo.png"] = "image/png" to ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        // The body is a short text string under the APK content type, not a ZIP-format Android
        // package, so anything that tries to install or parse this download gets bytes that are
        // not a real APK.
        files["uploads/avisonet-1.2.4.apk"] = "application/vnd.android.package-archive" to "APK stand-in".toByteArray()
        val ana = User(next(), "Ana", "Perez", "ana@avisonet.cl", "clave123", location = listOf(1, 10, 100, 1000))
        val bruno = User(next(), "Bruno", "Diaz", "bruno@avisonet.cl", "clave123")
        val carla = User(next(), "Carla", "Rojas", "carla@avisonet.cl", "clave123", twoFactor = true)
        users += listOf(ana, bruno, carla)
        fun ad(owner: User, title: String, price: String, category: Int, description: String) =
            AdRecord(next(), owner.id, title, description, price, category, listOf(1, 10, 100, 1000), createdAt = now()).also {
                it.images += Media(next(), "uploads/demo.png"); ads += it
            }
        val bike = ad(ana, "Bicicleta de montana", "250000", 1, "Aro 29, poco uso.")
        ad(ana, "Departamento en Providencia", "450000", 2, "Dos dormitorios, cerca del metro.")
        ad(ana, "Clases de guitarra", "15000", 3, "Clases particulares a domicilio.")
        ad(bruno, "Notebook usado", "300000", 4, "16 GB de RAM, bateria nueva.")
        val chat = ChatThreadRecord(next(), bike.id, bruno.id, ana.id, bike.title).also { chatThreads += it }
        chatMessages += ChatMessageRecord(next(), chat.id, bruno.id, "text", "Hola, sigue disponible?", null, now())
        chatMessages += ChatMessageRecord(next(), chat.id, ana.id, "text", "Si, aun esta disponible.", null, now())
        val guest = GuestThread(next(), bike.id, "Diego", "diego@correo.cl", "+56911111111", "").also { guestThreads += it }
        guestMessages += GuestMessage(next(), guest.id, "guest", "Hola, puedo verla el sabado?", now())
        val tips = Post(next(), ana.id, "Consejos para vender rapido", "consejos-para-vender-rapido", "Fotos claras y buen precio.",
            "Publica fotos con luz natural y responde pronto.", "published", mutableListOf("uploads/demo.png"), pinned = 1, createdAt = now())
        posts += tips
        posts += Post(next(), ana.id, "Como tomar buenas fotos", "como-tomar-buenas-fotos", "Luz y encuadre.", "Usa luz de dia.", "published", createdAt = now())
        posts += Post(next(), bruno.id, "Guia para comprar seguro", "guia-para-comprar-seguro", "Revisa antes de pagar.", "Nunca pagues por adelantado.", "published", createdAt = now())
        val first = Comment(next(), tips.id, bruno.id, null, "Muy util, gracias.", now()).also { comments += it }
        comments += Comment(next(), tips.id, ana.id, first.id, "Gracias a ti, Bruno.", now())
    }

    /** What one request carries: its path, its session and its fields, whatever the encoding. */
    private inner class Call(val request: RecordedRequest) {
        val path = request.requestUrl!!.encodedPath.removePrefix("/")
        private val cookies = request.getHeader("Cookie").orEmpty().split(";").map { it.trim().split("=", limit = 2) }
            .filter { it.size == 2 }.associate { it[0] to it[1] }
        val newSession = cookies["PHPSESSID"]?.let { sessions[it] } == null
        val session = cookies["PHPSESSID"]?.let { sessions[it] } ?: Session(UUID.randomUUID().toString()).also { sessions[it.id] = it }
        val remember = cookies["avisonet_remember"]
        val device = cookies["avisonet_device"]
        val user get() = session.userId?.let { id -> users.firstOrNull { it.id == id } }
        private val type = request.getHeader("Content-Type").orEmpty()
        private val text = if (type.startsWith("multipart/")) "" else request.body.clone().readUtf8()
        private val json: JsonObject? = if (type.startsWith("application/json")) JsonParser.parseString(text).asJsonObject else null
        val form: Map<String, List<String>> = if (type.startsWith("application/x-www-form-urlencoded")) text.split("&").filter { it.isNotEmpty() }
            .map { it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") } }
            .groupBy({ it[0] }, { it.getOrElse(1) { "" } }) else emptyMap()
        val parts = mutableListOf<Triple<String, String?, Pair<String, ByteArray>>>()

        init {
            if (type.startsWith("multipart/")) {
                MultipartReader(request.body.clone(), type.toMediaTypeOrNull()!!.parameter("boundary")!!).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val disposition = part.headers["Content-Disposition"].orEmpty()
                        val name = Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
                        val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                        parts += Triple(name, filename, (part.headers["Content-Type"] ?: "text/plain") to part.body.readByteArray())
                    }
                }
            }
        }

        fun q(name: String) = request.requestUrl!!.queryParameter(name)
        private fun jsonValue(name: String): JsonElement? = json?.get(name)?.takeUnless { it.isJsonNull }
        fun str(name: String): String? = jsonValue(name)?.asString ?: form[name]?.firstOrNull()
            ?: parts.firstOrNull { it.first == name && it.second == null }?.third?.second?.toString(Charsets.UTF_8) ?: q(name)
        fun int(name: String) = str(name)?.toIntOrNull()
        fun bool(name: String) = jsonValue(name)?.asBoolean ?: (str(name) == "1" || str(name) == "true")
        fun files(name: String) = parts.filter { it.first == name && it.second != null }
    }

    private fun json(body: Any?, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
    private fun ok(vararg pairs: Pair<String, Any?>) = json(mapOf("success" to true, *pairs))
    private fun fail(error: String, code: Int = 200) = json(mapOf("success" to false, "error" to error), code)

    private fun handle(request: RecordedRequest): MockResponse {
        val call = Call(request)
        requests += call.path
        val response = try {
            route(call)
        } catch (e: Exception) {
            fail("Error interno: ${e.message}", 500)
        }
        if (call.newSession) response.addHeader("Set-Cookie", "PHPSESSID=${call.session.id}; Path=/; HttpOnly")
        return response
    }

    private val publicPaths = setOf("api/user/guest_messages/send.php", "api/user/guest_messages/lookup.php")

    private fun route(call: Call): MockResponse {
        val path = call.path
        files[path]?.let { (type, bytes) -> return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes)) }
        val needsUser = path !in publicPaths && (listOf("api/user/", "api/users/", "api/chat/", "api/admin/", "api/payments/").any { path.startsWith(it) } ||
            path == "api/ads/toggle_like.php" || path == "api/reviews/create.php")
        val me = call.user
        if (needsUser && me == null) return fail("No autenticado", 401)
        return when {
            path.startsWith("api/auth/") || path.startsWith("api/public/auth/") -> auth(call)
            path == "api/categories/list.php" -> json(categories.map { mapOf("id_category" to it.first, "name" to it.second) })
            path == "api/locations/options.php" -> locations(call)
            path == "api/public/app/update.php" -> ok("version_code" to latestVersionCode, "version_name" to "1.2.4",
                "release_notes" to listOf("Mejoras en el chat", "Correcciones de errores"), "mandatory" to updateMandatory, "download_url" to "uploads/avisonet-1.2.4.apk")
            path == "payments/checkout.php" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<h1>Pago pendiente</h1><p>Orden ${call.q("order")}: ${orders.firstOrNull { it.id == call.int("order") }?.status}</p>")
            path.startsWith("api/public/ads/") || path.startsWith("api/user/ads/") || path == "api/ads/toggle_like.php" || path == "api/reviews/create.php" -> ads(call, me)
            path.startsWith("api/public/blog/") || path.startsWith("api/user/blog/") -> blog(call, me)
            path.startsWith("api/chat/") -> chat(call, me!!)
            path.startsWith("api/user/guest_messages/") -> guest(call, me)
            else -> account(call, me!!)
        }
    }

    // Sign-in: password, two-factor code, Google, register, forgot password, session restore, logout.
    private fun auth(call: Call): MockResponse {
        val session = call.session
        return when (call.path) {
            "api/auth/login.php" -> {
                val user = call.str("email")?.let(::user)
                if (user == null || user.password != call.str("password")) fail("Correo o contrasena incorrectos") else signIn(call, user)
            }
            "api/public/auth/google_config.php" -> ok("enabled" to true, "client_id" to GoogleSignInStandIn.CLIENT_ID)
            "api/auth/google_mobile_login.php" -> {
                val email = GoogleSignInStandIn.emailOf(call.str("id_token").orEmpty()) ?: return fail("Token de Google no valido")
                val user = user(email) ?: User(next(), email.substringBefore('@'), "", email, UUID.randomUUID().toString()).also { users += it }
                signIn(call, user)
            }
            "api/auth/verify_2fa.php" -> {
                val pending = session.pendingUserId?.let { id -> users.firstOrNull { it.id == id } } ?: return fail("No hay un inicio de sesion pendiente")
                if (call.str("code")?.trim() != session.code) return fail("Codigo incorrecto")
                session.pendingUserId = null
                session.code = null
                val response = signIn(call, pending, checkCode = false)
                if (call.bool("trust_device")) {
                    val token = UUID.randomUUID().toString()
                    pending.trustedDevices += token
                    response.addHeader("Set-Cookie", "avisonet_device=$token; Path=/; Max-Age=31536000")
                }
                response
            }
            "api/auth/auto_login.php" -> {
                val restored = session.userId ?: call.remember?.let { rememberTokens[it] }?.takeIf { id -> users.any { it.id == id } }
                session.userId = restored
                if (restored != null) ok("message" to "Sesion activa") else fail("Sin sesion")
            }
            "api/auth/register.php" -> {
                val email = call.str("email").orEmpty().trim()
                val password = call.str("password").orEmpty()
                when {
                    call.str("name").isNullOrBlank() || email.isBlank() || password.isBlank() -> fail("Nombre, correo y contrasena son obligatorios")
                    !email.contains("@") -> fail("Correo no valido")
                    password.length < 6 -> fail("La contrasena debe tener al menos 6 caracteres")
                    password != call.str("password_confirm") -> fail("Las contrasenas no coinciden")
                    user(email) != null -> fail("Ya existe una cuenta con ese correo")
                    else -> {
                        users += User(next(), call.str("name")!!.trim(), call.str("last_name").orEmpty(), email, password, phone = call.str("phone").orEmpty())
                        ok("message" to "Cuenta creada. Ya puedes iniciar sesion")
                    }
                }
            }
            "api/auth/forgot_password.php" -> {
                val email = call.str("email").orEmpty()
                if (email.isBlank()) return fail("Ingresa tu correo")
                // Only records the address in passwordResets, so tests can check it. No e-mail is
                // sent, although the reply says instructions were sent. Unknown addresses get the
                // same reply but are not recorded.
                if (user(email) != null) passwordResets += email
                ok("message" to "Si el correo esta registrado, te enviamos las instrucciones")
            }
            "api/auth/logout.php" -> {
                session.userId = null
                call.remember?.let { rememberTokens.remove(it) }
                ok("message" to "Sesion cerrada").addHeader("Set-Cookie", "avisonet_remember=; Path=/; Max-Age=0")
            }
            else -> fail("Ruta desconocida", 404)
        }
    }

    /** A right password (or Google token) signs in, unless two-factor asks for a code first. */
    private fun signIn(call: Call, user: User, checkCode: Boolean = true): MockResponse {
        if (checkCode && user.twoFactor && call.device !in user.trustedDevices) {
            call.session.pendingUserId = user.id
            // The six-digit code is kept only in the session. No e-mail carries it, although the
            // reply says one was sent, so a test can read it only through twoFactorCode.
            call.session.code = (100000..999999).random().toString()
            return json(mapOf("success" to false, "require2fa" to true, "message" to "Te enviamos un codigo a tu correo"))
        }
        call.session.userId = user.id
        val token = UUID.randomUUID().toString()
        rememberTokens[token] = user.id
        return ok("message" to "Bienvenido, ${user.name}").addHeader("Set-Cookie", "avisonet_remember=$token; Path=/; Max-Age=2592000")
    }

    private fun locations(call: Call): MockResponse {
        val parent = when (call.q("level")) {
            "country" -> 0
            "region" -> call.int("id_country")
            "city" -> call.int("id_region")
            "district" -> call.int("id_city")
            else -> return fail("Nivel no valido")
        }
        return ok("data" to places.filter { it.parent == parent }.map { mapOf("id" to it.id, "name" to it.name) })
    }

    private fun placeName(id: Int?) = places.firstOrNull { it.id == id }?.name

    private fun adJson(ad: AdRecord, me: User?, related: Boolean = false): Map<String, Any?> = mapOf(
        "id_ad" to ad.id.toString(), "id_user" to ad.owner.toString(), "title" to ad.title, "description" to ad.description,
        "price" to ad.price, "id_category" to ad.category, "category_name" to categories.firstOrNull { it.first == ad.category }?.second,
        "id_country" to ad.location[0], "id_region" to ad.location[1], "id_city" to ad.location[2], "id_district" to ad.location[3],
        "location" to listOfNotNull(placeName(ad.location[3]), placeName(ad.location[2])).joinToString(", "),
        "user_name" to users.firstOrNull { it.id == ad.owner }?.fullName, "created_at" to ad.createdAt, "images" to ad.images.map { it.url },
        "likes" to likes.count { it.second == ad.id }.toString(), "liked_by_me" to (me != null && (me.id to ad.id) in likes),
        "is_blocked_by_me" to (me != null && blocks.any { it.blocker == me.id && it.blocked == ad.owner }),
        "cf_caracteristicas" to ad.features, "cf_lugar_atencion" to ad.places,
        "related" to if (related) ads.filter { it.id != ad.id }.sortedBy { if (it.category == ad.category) 0 else 1 }.take(3).map { adJson(it, me) } else emptyList()
    )

    private fun userAd(ad: AdRecord) = mapOf("id_ad" to ad.id, "title" to ad.title, "price" to ad.price, "status" to "active", "image" to ad.images.firstOrNull()?.url)

    private fun store(folder: String, file: Triple<String, String?, Pair<String, ByteArray>>): String {
        val path = "uploads/$folder/${next()}-${file.second}"
        files[path] = file.third
        return path
    }

    // Ads: home, search, detail, likes, reviews and the owner's ads with their images and videos.
    private fun ads(call: Call, me: User?): MockResponse {
        val own = call.int("id_ad")?.let { id -> ads.firstOrNull { it.id == id && it.owner == me?.id } }
        fun fields(ad: AdRecord?): MockResponse? {
            val title = call.str("title")
            val description = call.str("description")
            val price = call.str("price")
            val category = call.int("id_category")
            if (title.isNullOrBlank() || description.isNullOrBlank() || price.isNullOrBlank() || category == null) return fail("Completa titulo, descripcion, precio y categoria")
            val location = listOf("id_country", "id_region", "id_city", "id_district").map(call::int)
            val record = ad ?: AdRecord(next(), me!!.id, title, description, price, category, location, createdAt = now()).also { ads += it }
            record.title = title; record.description = description; record.price = price; record.category = category; record.location = location
            call.form["cf_caracteristicas[]"]?.let { record.features = it }
            call.form["cf_lugar_atencion[]"]?.let { record.places = it }
            return ok("message" to if (ad == null) "Aviso publicado" else "Aviso actualizado", "id" to record.id)
        }
        return when (call.path) {
            "api/public/ads/home.php" -> ok("ads" to ads.reversed().map { adJson(it, me) })
            "api/public/ads/search.php" -> {
                val q = call.q("q").orEmpty().trim()
                ok("ads" to ads.filter { it.title.contains(q, true) || it.description.contains(q, true) }.map { adJson(it, me) })
            }
            "api/public/ads/get.php" -> ads.firstOrNull { it.id == call.int("id") }?.let { json(adJson(it, me, related = true)) } ?: fail("Aviso no encontrado", 404)
            "api/ads/toggle_like.php" -> {
                val ad = ads.firstOrNull { it.id == call.int("id_ad") } ?: return fail("Aviso no encontrado")
                val key = me!!.id to ad.id
                val liked = if (key in likes) !likes.remove(key) else likes.add(key)
                ok("liked" to liked)
            }
            "api/user/ads/liked.php" -> json(ads.filter { (me!!.id to it.id) in likes }.map { mapOf("id_ad" to it.id, "title" to it.title, "price" to it.price, "image" to it.images.firstOrNull()?.url) })
            "api/reviews/create.php" -> {
                val ad = ads.firstOrNull { it.id == call.int("id_ad") } ?: return fail("Aviso no encontrado")
                val rating = call.int("rating") ?: 0
                when {
                    ad.owner == me!!.id -> fail("No puedes resenar tu propio aviso")
                    rating !in 1..5 -> fail("La calificacion va de 1 a 5")
                    else -> { reviews += mapOf("id_ad" to ad.id, "id_user" to me.id, "rating" to rating, "comment" to call.str("comment")); ok("message" to "Gracias por tu resena") }
                }
            }
            "api/user/ads/list.php" -> json(ads.filter { it.owner == me!!.id }.map(::userAd))
            "api/user/ads/create.php" -> fields(null)!!
            "api/user/ads/update.php" -> own?.let { fields(it) } ?: fail("Aviso no encontrado")
            "api/user/ads/get.php" -> own?.let { json(adJson(it, me)) } ?: fail("Aviso no encontrado", 404)
            "api/user/ads/images.php" -> own?.let { ok("images" to it.images.map { m -> mapOf("id" to m.id, "url" to m.url) }) } ?: fail("Aviso no encontrado")
            "api/user/ads/videos.php" -> own?.let { ok("videos" to it.videos.map { m -> mapOf("id" to m.id, "url" to m.url) }) } ?: fail("Aviso no encontrado")
            "api/user/ads/upload_images.php", "api/user/ads/upload_videos.php" -> {
                val images = call.path.endsWith("images.php")
                val ad = own ?: return fail("Aviso no encontrado")
                val uploads = call.files(if (images) "images[]" else "videos[]")
                if (uploads.isEmpty()) return fail("No llegaron archivos")
                uploads.forEach { (if (images) ad.images else ad.videos) += Media(next(), store("ads", it)) }
                ok("message" to "${uploads.size} archivos subidos")
            }
            "api/user/ads/delete.php" -> own?.let { ads.remove(it); ok("message" to "Aviso eliminado") } ?: fail("Aviso no encontrado")
            "api/user/ads/delete_image.php", "api/user/ads/delete_video.php" -> {
                val id = call.int(if (call.path.endsWith("image.php")) "id_image" else "id_video")
                val mine = ads.filter { it.owner == me!!.id }.flatMap { listOf(it.images, it.videos) }
                if (mine.any { list -> list.removeIf { it.id == id } }) ok("message" to "Archivo eliminado") else fail("Archivo no encontrado")
            }
            else -> fail("Ruta desconocida", 404)
        }
    }

    private fun postJson(post: Post) = mapOf(
        "id_post" to post.id, "id_user" to post.owner, "title" to post.title, "slug" to post.slug, "excerpt" to post.excerpt,
        "content" to post.content, "author_name" to users.firstOrNull { it.id == post.owner }?.fullName, "status" to post.status,
        "published_at" to post.createdAt.takeIf { post.status == "published" }, "created_at" to post.createdAt,
        "images" to post.images, "cover_image" to post.images.firstOrNull(), "is_pinned" to post.pinned
    )

    private fun commentTree(postId: Int, parent: Int?): List<Map<String, Any?>> = comments.filter { it.postId == postId && it.parentId == parent }.map {
        mapOf("id_comment" to it.id, "id_post" to postId, "id_user" to it.userId, "author_name" to users.firstOrNull { u -> u.id == it.userId }?.fullName,
            "comment_text" to it.text, "created_at" to it.createdAt, "replies" to commentTree(postId, it.id))
    }

    // Blog: public list and posts with nested comments and related posts; the user's own posts.
    private fun blog(call: Call, me: User?): MockResponse {
        val published = posts.filter { it.status == "published" }.reversed()
        val own = call.int("id_post")?.let { id -> posts.firstOrNull { it.id == id && it.owner == me?.id } }
        return when (call.path) {
            "api/public/blog/list.php" -> ok("data" to published.take(call.int("limit") ?: 20).map(::postJson))
            "api/public/blog/get.php" -> {
                val post = posts.firstOrNull { (it.slug == call.q("slug") || it.id == call.int("id_post")) && (it.status == "published" || it.owner == me?.id) }
                    ?: return fail("Entrada no encontrada")
                ok("data" to postJson(post), "comments" to commentTree(post.id, null), "related" to published.filter { it.id != post.id }.take(3).map(::postJson))
            }
            "api/user/blog/list.php" -> ok("data" to posts.filter { it.owner == me!!.id }.reversed().map(::postJson))
            "api/user/blog/get.php" -> own?.let { ok("data" to postJson(it)) } ?: fail("Entrada no encontrada")
            "api/user/blog/save.php" -> {
                val title = call.str("title").orEmpty().trim()
                val content = call.str("content").orEmpty().trim()
                if (title.isBlank() || content.isBlank()) return fail("Titulo y contenido son obligatorios")
                if (call.int("id_post") != null && own == null) return fail("Entrada no encontrada")
                val status = if (call.str("intent") == "draft") "draft" else "pending"
                val base = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
                val post = own ?: Post(next(), me!!.id, title, base, "", content, status, createdAt = now()).also {
                    if (posts.any { p -> p.slug == base }) it.slug = "$base-${it.id}"
                    posts += it
                }
                post.title = title; post.content = content; post.excerpt = call.str("excerpt").orEmpty(); post.status = status
                call.files("blog_images[]").forEach { post.images += store("blog", it) }
                ok("id_post" to post.id, "slug" to post.slug)
            }
            "api/user/blog/comment.php" -> {
                val post = posts.firstOrNull { it.id == call.int("id_post") } ?: return fail("Entrada no encontrada")
                val parent = call.int("parent_comment_id")
                val text = call.str("comment_text").orEmpty().trim()
                when {
                    text.isBlank() -> fail("Escribe un comentario")
                    parent != null && comments.none { it.id == parent && it.postId == post.id } -> fail("Comentario no encontrado")
                    else -> { comments += Comment(next(), post.id, me!!.id, parent, text, now()); ok("message" to "Comentario publicado") }
                }
            }
            "api/user/blog/delete.php" -> own?.let { posts.remove(it); comments.removeIf { c -> c.postId == it.id }; ok("message" to "Entrada eliminada") }
                ?: fail("Entrada no encontrada")
            else -> fail("Ruta desconocida", 404)
        }
    }

    // Chat: threads between a buyer and an ad's owner, messages with rising ids, media, blocks.
    private fun chat(call: Call, me: User): MockResponse {
        val thread = (call.int("thread") ?: call.int("thread_id"))?.let { id -> chatThreads.firstOrNull { it.id == id && me.id in listOf(it.buyer, it.owner) } }
        fun other(t: ChatThreadRecord) = if (t.buyer == me.id) t.owner else t.buyer
        fun blocked(t: ChatThreadRecord) = blocks.any { (it.blocker == me.id && it.blocked == other(t)) || (it.blocker == other(t) && it.blocked == me.id) }
        fun message(m: ChatMessageRecord) = mapOf("id_message" to m.id, "name" to users.firstOrNull { it.id == m.sender }?.fullName, "message_type" to m.type,
            "ciphertext" to m.text, "media_url" to m.mediaUrl, "created_at" to m.createdAt, "is_mine" to if (m.sender == me.id) 1 else 0)
        fun start(adId: Int, owner: Int, title: String): MockResponse {
            if (owner == me.id) return fail("No puedes escribirte a ti mismo")
            val t = chatThreads.firstOrNull { it.adId == adId && it.buyer == me.id && it.owner == owner }
                ?: ChatThreadRecord(next(), adId, me.id, owner, title).also { chatThreads += it }
            return ok("thread_id" to t.id, "title" to t.title)
        }
        return when (call.path) {
            "api/chat/list_threads.php" -> json(chatThreads.filter { me.id in listOf(it.buyer, it.owner) }.map { t ->
                val last = chatMessages.lastOrNull { it.threadId == t.id }
                mapOf("thread_id" to t.id, "title" to t.title, "other_user_name" to users.firstOrNull { it.id == other(t) }?.fullName,
                    "last_message" to (last?.text ?: last?.type), "last_message_at" to last?.createdAt)
            })
            "api/chat/start.php" -> ads.firstOrNull { it.id == call.int("id_ad") }?.let { start(it.id, it.owner, it.title) } ?: fail("Aviso no encontrado")
            "api/chat/start_user.php" -> users.firstOrNull { it.id == call.int("id_user") }?.let { start(0, it.id, it.fullName) } ?: fail("Usuario no encontrado")
            else -> {
                val t = thread ?: return fail("Conversacion no encontrada")
                val list = chatMessages.filter { it.threadId == t.id }
                when (call.path) {
                    "api/chat/thread_meta.php" -> ok("thread_id" to t.id, "other_user_id" to other(t), "other_user_name" to users.firstOrNull { it.id == other(t) }?.fullName,
                        "blocked_by_me" to blocks.any { it.blocker == me.id && it.blocked == other(t) }, "blocked_me" to blocks.any { it.blocker == other(t) && it.blocked == me.id })
                    "api/chat/get_messages.php" -> ok("messages" to list.takeLast(call.int("limit") ?: 50).map(::message))
                    "api/chat/get_new_messages.php" -> json(list.filter { it.id > (call.int("last") ?: 0) }.map(::message))
                    "api/chat/send.php", "api/chat/send_media.php" -> {
                        if (blocked(t)) return fail("No puedes enviar mensajes en esta conversacion")
                        val media = call.files("media").firstOrNull()
                        val text = call.str("message")?.trim()
                        when {
                            call.path.endsWith("send.php") && text.isNullOrBlank() -> fail("El mensaje esta vacio")
                            call.path.endsWith("send.php") -> { chatMessages += ChatMessageRecord(next(), t.id, me.id, "text", text, null, now()); ok() }
                            media == null -> fail("No llego el archivo")
                            else -> {
                                val type = if (media.third.first.startsWith("video")) "video" else "image"
                                chatMessages += ChatMessageRecord(next(), t.id, me.id, type, null, store("chat", media), now()); ok()
                            }
                        }
                    }
                    else -> fail("Ruta desconocida", 404)
                }
            }
        }
    }

    // Guest messages: a visitor writes about an ad and finds the thread by e-mail; the owner lists, reads and replies.
    private fun guest(call: Call, me: User?): MockResponse {
        fun detail(t: GuestThread) = mapOf("thread" to mapOf("thread_id" to t.id, "id_ad" to t.adId, "ad_title" to ads.firstOrNull { it.id == t.adId }?.title,
            "guest_name" to t.name, "guest_email" to t.email, "guest_phone" to t.phone),
            "messages" to guestMessages.filter { it.threadId == t.id }.map { mapOf("id_message" to it.id, "sender" to it.sender, "message" to it.text, "created_at" to it.createdAt) })
        val owned = call.int("thread_id")?.let { id -> guestThreads.firstOrNull { t -> t.id == id && ads.any { it.id == t.adId && it.owner == me?.id } } }
        return when (call.path) {
            "api/user/guest_messages/send.php" -> {
                val ad = ads.firstOrNull { it.id == call.int("id_ad") } ?: return fail("Aviso no encontrado")
                val email = call.str("email").orEmpty().trim()
                val text = call.str("message").orEmpty().trim()
                when {
                    !call.bool("privacy_accepted") -> fail("Debes aceptar la politica de privacidad")
                    call.str("name").isNullOrBlank() || !email.contains("@") || text.isBlank() -> fail("Completa nombre, correo y mensaje")
                    else -> {
                        val t = guestThreads.firstOrNull { it.adId == ad.id && it.email.equals(email, true) }
                            ?: GuestThread(next(), ad.id, call.str("name")!!.trim(), email, call.str("phone").orEmpty(), call.str("rut").orEmpty()).also { guestThreads += it }
                        guestMessages += GuestMessage(next(), t.id, "guest", text, now())
                        json(mapOf("success" to true, "message" to "Mensaje enviado al anunciante") + detail(t))
                    }
                }
            }
            "api/user/guest_messages/lookup.php" -> guestThreads.firstOrNull { it.adId == call.int("id_ad") && it.email.equals(call.str("email").orEmpty().trim(), true) }
                ?.let { json(mapOf("success" to true) + detail(it)) } ?: fail("No encontramos una conversacion con ese correo")
            "api/user/guest_messages/list.php" -> json(guestThreads.filter { t -> ads.any { it.id == t.adId && it.owner == me!!.id } }.map { t ->
                val last = guestMessages.last { it.threadId == t.id }
                mapOf("thread_id" to t.id, "ad_title" to ads.firstOrNull { it.id == t.adId }?.title, "guest_name" to t.name, "last_message" to last.text, "last_message_at" to last.createdAt)
            })
            "api/user/guest_messages/thread.php" -> owned?.let { json(mapOf("success" to true) + detail(it)) } ?: fail("Conversacion no encontrada")
            "api/user/guest_messages/reply.php" -> {
                val t = owned ?: return fail("Conversacion no encontrada")
                val text = call.str("message").orEmpty().trim()
                if (text.isBlank()) return fail("Escribe una respuesta")
                guestMessages += GuestMessage(next(), t.id, "owner", text, now())
                json(mapOf("success" to true, "message" to "Respuesta enviada") + detail(t))
            }
            else -> fail("Ruta desconocida", 404)
        }
    }

    private fun profileJson(user: User) = mapOf(
        "id_user" to user.id, "name" to user.name, "last_name" to user.lastName, "email" to user.email, "phone_code" to user.phoneCode, "phone" to user.phone,
        "address" to user.address, "description" to user.description, "user_type" to user.userType, "id_country" to user.location[0],
        "id_region" to user.location[1], "id_city" to user.location[2], "id_district" to user.location[3], "profile_image" to user.image
    )

    private fun securityJson(user: User) = mapOf("two_factor_enabled" to if (user.twoFactor) 1 else 0, "trusted_devices_active" to user.trustedDevices.size)

    // Account: profile, security, safety (reports, blocks), presence, promotion orders and their checkout.
    private fun account(call: Call, me: User): MockResponse = when (call.path) {
        "api/users/get.php" -> ok("data" to profileJson(me))
        "api/users/update.php" -> {
            if (call.str("name").isNullOrBlank()) fail("El nombre es obligatorio") else {
                me.name = call.str("name")!!.trim(); me.lastName = call.str("last_name").orEmpty(); me.phoneCode = call.str("phone_code").orEmpty()
                me.phone = call.str("phone").orEmpty(); me.address = call.str("address").orEmpty(); me.description = call.str("description").orEmpty()
                me.location = listOf("id_country", "id_region", "id_city", "id_district").map(call::int)
                call.files("profile_image").firstOrNull()?.let { me.image = store("profile", it) }
                ok("message" to "Perfil actualizado", "data" to profileJson(me))
            }
        }
        "api/users/delete_profile_image.php" -> { me.image = null; ok("message" to "Foto eliminada") }
        "api/users/delete_account.php" -> if (call.str("confirmation") != "ELIMINAR") fail("Confirmacion no valida") else {
            users.remove(me); ads.removeIf { it.owner == me.id }; sessions.values.filter { it.userId == me.id }.forEach { it.userId = null }
            rememberTokens.values.removeIf { it == me.id }
            ok("message" to "Cuenta eliminada")
        }
        "api/user/security/get.php" -> ok("data" to securityJson(me))
        "api/user/security/update.php" -> {
            me.twoFactor = call.bool("two_factor_enabled")
            if (call.bool("revoke_trusted_devices")) me.trustedDevices.clear()
            ok("message" to "Configuracion de seguridad actualizada", "data" to securityJson(me))
        }
        "api/user/security/change_password.php" -> when {
            call.str("current_password") != me.password -> fail("La contrasena actual no es correcta")
            call.str("new_password").orEmpty().length < 6 -> fail("La nueva contrasena debe tener al menos 6 caracteres")
            else -> { me.password = call.str("new_password")!!; ok("message" to "Contrasena actualizada") }
        }
        "api/user/safety/report.php" -> if (call.str("content_type") !in listOf("ad", "chat_thread", "user") || call.str("reason_code").isNullOrBlank() || call.int("target_id") == null)
            fail("Reporte incompleto") else {
            reports += mapOf("content_type" to call.str("content_type"), "target_id" to call.int("target_id"), "reported_user_id" to call.int("reported_user_id"),
                "reason_code" to call.str("reason_code"), "details" to call.str("details"), "by" to me.id)
            ok("message" to "Reporte recibido, lo revisaremos")
        }
        "api/user/safety/list_blocks.php" -> ok("items" to blocks.filter { it.blocker == me.id }.map { b ->
            val user = users.firstOrNull { it.id == b.blocked }
            mapOf("id_block" to b.id, "blocked_user_id" to b.blocked, "blocked_user_name" to user?.fullName, "blocked_user_email" to user?.email, "reason" to b.reason, "created_at" to b.createdAt)
        })
        "api/user/safety/block_user.php" -> {
            val target = call.int("blocked_user_id")
            when {
                target == null || users.none { it.id == target } -> fail("Usuario no encontrado")
                target == me.id -> fail("No puedes bloquearte a ti mismo")
                blocks.removeIf { it.blocker == me.id && it.blocked == target } -> ok("blocked" to false)
                else -> { blocks += Block(next(), me.id, target, call.str("reason"), now()); ok("blocked" to true) }
            }
        }
        "api/user/activity/start.php", "api/user/activity/stop.php" -> call.str("session_uuid")?.let {
            presence += Triple(if (call.path.endsWith("start.php")) "start" else "stop", it, me.id); ok()
        } ?: fail("Falta la sesion")
        "api/admin/services/list.php" -> ok("services" to services)
        "api/admin/orders/activate.php" -> when {
            ads.none { it.id == call.int("id_ad") && it.owner == me.id } -> fail("Aviso no encontrado")
            services.none { it["id_service"] == call.int("id_service") } -> fail("Servicio no encontrado")
            else -> Order(next(), me.id, call.int("id_ad")!!, call.int("id_service")!!).also { orders += it }.let { ok("id_order" to it.id) }
        }
        "api/payments/flow/create_checkout.php", "api/payments/paypal/create_checkout.php" -> {
            val order = orders.firstOrNull { it.id == call.int("id_order") && it.userId == me.id }
            if (order == null) fail("Orden no encontrada") else {
                order.gateway = call.path.split("/")[2]
                // The checkout URL points back at this server's payments/checkout.php, not at the
                // Flow or PayPal site. The gateway name is the third path segment, for example
                // "flow" from "api/payments/flow/create_checkout.php".
                ok("checkout_url" to "${url}payments/checkout.php?gateway=${order.gateway}&order=${order.id}")
            }
        }
        else -> fail("Ruta desconocida", 404)
    }
}
