/*
 * Lists the two back-button behaviours, EXIT_GAME and GAME_DEFINED.
 */
package com.belralia.pofidik.browser

enum class BackBehavior { EXIT_GAME, GAME_DEFINED }
