package win.nextbit.anynetgo.shared.util

import kotlinx.serialization.json.Json

/** The Json every API client shares: unknown keys are ignored. */
object ApiJson {
    val lenient: Json = Json { ignoreUnknownKeys = true }
}
