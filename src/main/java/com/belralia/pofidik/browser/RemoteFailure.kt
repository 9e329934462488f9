package com.belralia.pofidik.browser

import java.io.IOException

/** A refused remote request: status is the HTTP status that the server answers with. */
class RemoteFailure(val status: Int, message: String) : IOException(message)
