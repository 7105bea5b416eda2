package app.daldeno.engine

import java.io.IOException

/** An HTTP failure that keeps the response status code. */
class HttpError(val code: Int, msg: String) : IOException(msg)
