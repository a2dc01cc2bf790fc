/*
 * Backend stand-in (stubs/): a small working replacement for the app's HTTP backend, which can't be
 * had here. Not the real server. It serves exactly the routes of AuthApi, TrackerApi and
 * supervisores_api.php, stores what it receives in memory and answers from what it stored. Users come
 * from stubs/users.json. Routes under _stub/ exist for runs and tests only.
 * On its own: `mvn -q test-compile exec:java` (port 8080, or -Dexec.args=PORT).
 */
package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class BackendStub(usersFile: File = File("stubs/users.json")) {

    private class User(
        val id: Int, val nombre: String?, val username: String, val email: String,
        val rol: String?, val password: String, val pin: String
    )

    private class Session(val user: User, val expiresAt: Long, var revoked: Boolean = false)

    private class Reply(val code: Int, val body: Map<String, Any?>)

    private val gson = Gson()
    private class UsersFile(val users: List<User>)

    private val users = gson.fromJson(usersFile.readText(), UsersFile::class.java).users
    private val sessions = mutableMapOf<String, Session>()
    private val records = mutableMapOf<String, MutableList<MutableMap<String, Any?>>>()
    private var nextId = 1
    private var server: HttpServer? = null

    /** Starts on 127.0.0.1 (port 0 = any free one) and returns the base URL for TokenStore. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/api/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/api/"
    }

    fun stop() {
        server?.stop(0)
    }

    /** What was stored under [kind]: fixes, panics, mandowns, telemetry, responses, checkins, messages, preregistros. */
    @Synchronized
    fun stored(kind: String): List<Map<String, Any?>> = records[kind].orEmpty().map { it.toMap() }

    @Synchronized
    fun raiseHombreVivo(userId: Int): Int =
        store("alerts", mutableMapOf("vigilante_id" to userId, "tipo" to "hombre_vivo", "estado" to "pendiente"))

    @Synchronized
    fun addPendingReport(userId: Int, titulo: String, mensaje: String, deadline: String?): Int =
        store(
            "reports",
            mutableMapOf(
                "user_id" to userId, "titulo" to titulo, "mensaje" to mensaje,
                "deadline_at_fmt" to deadline, "estado" to "pendiente"
            )
        )

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    private fun store(kind: String, record: MutableMap<String, Any?>): Int {
        val id = nextId++
        record["id"] = id
        record.putIfAbsent("creado_en", now())
        records.getOrPut(kind) { mutableListOf() } += record
        return id
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path.removePrefix("/api/")
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = form(exchange.requestURI.rawQuery)
            // JSON from the app's Retrofit calls, a form from supervisores_api.php
            val body: Map<String, Any?> =
                if (text.trimStart().startsWith("{")) gson.fromJson<Map<String, Any?>>(text, Map::class.java) else form(text)
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) { route(exchange.requestMethod, path, query + body, token) }
        } catch (e: Exception) {
            Reply(400, mapOf("ok" to false, "error" to "Solicitud inválida: ${e.message}"))
        }
        val bytes = gson.toJson(reply.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun ok(vararg fields: Pair<String, Any?>) = Reply(200, mapOf("ok" to true, *fields))

    private fun error(code: Int, message: String) = Reply(code, mapOf("ok" to false, "error" to message))

    private fun userJson(user: User) =
        mapOf("id" to user.id, "nombre" to user.nombre, "username" to user.username, "email" to user.email, "rol" to user.rol)

    private fun session(token: String?): Session? =
        sessions[token]?.takeIf { !it.revoked && it.expiresAt > System.currentTimeMillis() }

    private fun number(params: Map<String, Any?>, key: String): Double =
        (params[key] as? Number)?.toDouble() ?: params[key]?.toString()?.toDouble()
            ?: throw IllegalArgumentException("falta $key")

    private fun route(method: String, path: String, params: Map<String, Any?>, token: String?): Reply {
        when ("$method $path") {
            "POST auth/login" -> {
                val login = params["username"]?.toString().orEmpty()
                val password = params["password"]?.toString().orEmpty()
                if (login.isEmpty() || password.isEmpty()) return error(400, "Faltan usuario o contraseña")
                val user = users.firstOrNull { it.username == login || it.email.equals(login, ignoreCase = true) }
                if (user == null || user.password != password) return error(401, "Usuario o contraseña incorrectos")
                val newToken = UUID.randomUUID().toString().replace("-", "")
                val expiresAt = System.currentTimeMillis() + 12 * 3600_000L
                sessions[newToken] = Session(user, expiresAt)
                val expires = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(expiresAt))
                return ok("user" to userJson(user), "auth" to mapOf("access_token" to newToken, "expires_at" to expires))
            }
            "GET auth/session" -> {
                val current = session(token) ?: return error(401, "Sesión no válida o revocada")
                return ok("user" to userJson(current.user))
            }
            "POST auth/logout" -> {
                val current = session(token)
                current?.revoked = true
                return ok("token_revoked" to (current != null))
            }
            "POST supervisores_api.php" -> {
                if (params["action"] != "save_preregistro") return error(400, "Acción desconocida")
                val record = params.toMutableMap().apply { remove("action") }
                records["preregistros"]?.removeAll { it["user_email"] == record["user_email"] && it["user_id"] == record["user_id"] }
                store("preregistros", record)
                return ok("message" to "Pre-registro guardado")
            }
            "GET supervisores_api.php" -> {
                if (params["action"] != "get_my_preregistro") return error(400, "Acción desconocida")
                val found = records["preregistros"].orEmpty().lastOrNull {
                    (params["user_id"] != "-1" && it["user_id"] == params["user_id"]) || it["user_email"] == params["user_email"]
                }
                return ok("has_preregistro" to (found != null), "data" to found)
            }
            "POST _stub/hombre_vivo" -> return ok("id" to raiseHombreVivo(number(params, "user_id").toInt()))
            "POST _stub/report" -> return ok(
                "id" to addPendingReport(
                    number(params, "user_id").toInt(), params["titulo"].toString(),
                    params["mensaje"].toString(), params["deadline_at_fmt"]?.toString()
                )
            )
            "GET _stub/stored" -> return ok("stored" to records.mapValues { (_, list) -> list.map { it.toMap() } })
        }
        val user = session(token)?.user ?: return error(401, "Token inválido o ausente")
        return when ("$method $path") {
            "POST gps/register" -> {
                val fix = mutableMapOf<String, Any?>(
                    "user_id" to user.id, "lat" to number(params, "lat"), "lng" to number(params, "lng"), "registrado_en" to now()
                )
                val id = store("fixes", fix)
                ok("id" to id, "user_id" to user.id, "lat" to fix["lat"], "lng" to fix["lng"], "registrado_en" to fix["registrado_en"])
            }
            "POST panic/raise" -> {
                val id = store(
                    "panics",
                    mutableMapOf("user_id" to user.id, "lat" to number(params, "lat"), "lng" to number(params, "lng"), "mensaje" to params["mensaje"])
                )
                ok("id" to id, "panic_id" to id, "message" to "Alerta de pánico registrada")
            }
            "POST mandown/alert" ->
                ok("id" to store("mandowns", mutableMapOf("user_id" to user.id, "lat" to number(params, "lat"), "lng" to number(params, "lng"))))
            "POST telemetry/device" -> ok("id" to store("telemetry", (params + ("user_id" to user.id)).toMutableMap()))
            "GET hombre_vivo/poll" ->
                ok("alerta" to records["alerts"].orEmpty().firstOrNull { it["vigilante_id"] == user.id && it["estado"] == "pendiente" })
            "POST hombre_vivo/respond" -> {
                val alertId = number(params, "alert_id").toInt()
                val alert = records["alerts"].orEmpty().firstOrNull { it["id"] == alertId && it["vigilante_id"] == user.id }
                    ?: return error(404, "Alerta no encontrada")
                val pinOk = params["pin"] == user.pin
                store("responses", mutableMapOf("alert_id" to alertId, "user_id" to user.id, "pin_ok" to pinOk))
                if (!pinOk) return error(403, "PIN incorrecto")
                alert["estado"] = "respondida"
                ok("message" to "Alerta respondida")
            }
            "POST safety_checkin/pin" -> ok(
                "id" to store(
                    "checkins",
                    mutableMapOf("alert_id" to number(params, "alert_id").toInt(), "user_id" to user.id, "pin_ok" to (params["pin"] == user.pin))
                )
            )
            "GET reports/pending" ->
                ok("items" to records["reports"].orEmpty().filter { it["user_id"] == user.id && it["estado"] == "pendiente" })
            "GET chat/messages" -> {
                val items = records["messages"].orEmpty().map { it + ("me" to (it["from_id"] == user.id)) }
                ok("items" to items, "last_id" to items.lastOrNull()?.get("id"))
            }
            "POST chat/send" -> {
                val text = params["body"]?.toString().orEmpty()
                if (text.isBlank()) return error(400, "Mensaje vacío")
                ok("message" to "Enviado", "id" to store(
                    "messages",
                    mutableMapOf("scope" to "general", "from_id" to user.id, "from_name" to user.nombre, "body" to text, "created_at" to now())
                ))
            }
            else -> error(404, "Ruta no encontrada: $method $path")
        }
    }
}

fun main(args: Array<String>) {
    val baseUrl = BackendStub().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Backend de pruebas escuchando en $baseUrl (Ctrl+C para salir)")
    Thread.currentThread().join()
}
