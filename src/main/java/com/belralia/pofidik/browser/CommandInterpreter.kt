/*
 * Parses text into a Command; by default, alternatives parses only the first input.
 */
package com.belralia.pofidik.browser

interface CommandInterpreter {
  fun alternatives(inputs: List<String>, confidence: FloatArray? = null): Command = parse(inputs.firstOrNull().orEmpty())
  fun parse(input: String): Command
}
