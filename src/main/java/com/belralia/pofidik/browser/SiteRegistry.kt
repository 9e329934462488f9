/*
 * Holds the fixed list of known sites with spoken-style aliases and optional search URL prefixes.
 * It derives the search engine choices from that list and looks up sites by alias.
 */
package com.belralia.pofidik.browser

/**
 * `engines` takes DuckDuckGo's URL from `sites.last()` and uses `!!` on both search prefixes.
 * Reordering `sites` or removing a search prefix therefore changes or breaks object
 * initialisation. Insertion order sets the picker's order. `find` compares the normalized input
 * only against aliases, not `name`, returns the first match, and returns null when nothing
 * matches.
 */
object SiteRegistry { val sites=listOf(KnownSite("Oyun Molası","https://oyunmolasi.com", listOf("oyun molası","oyunmolasi","oyun oyna")),KnownSite("Google","https://www.google.com",listOf("google","gugıl","gugil"),"https://www.google.com/search?q="),KnownSite("YouTube","https://www.youtube.com", listOf("youtube","you tube","yutub"),"https://www.youtube.com/results?search_query="),KnownSite("Wikipedia","https://www.wikipedia.org", listOf("wikipedia","vikipedi","vikipedia"),"https://tr.wikipedia.org/w/index.php?search="),KnownSite("Gmail","https://mail.google.com",listOf("gmail","g mail")),KnownSite("Facebook","https://www.facebook.com",listOf("facebook")),KnownSite("Instagram","https://www.instagram.com",listOf("instagram")),KnownSite("Maker Studio","https://makerstudio.example",listOf("makerstudio","maker studio")),KnownSite("DuckDuckGo","https://duckduckgo.com",listOf("duckduckgo","duck duck go"),"https://duckduckgo.com/?q=")); val engines=linkedMapOf("Google" to sites.first{it.name=="Google"}.search!!,"DuckDuckGo" to sites.last().search!!,"Bing" to "https://www.bing.com/search?q="); fun find(name:String)=sites.firstOrNull{it.aliases.any{alias->TurkishCommands.normalize(alias)==TurkishCommands.normalize(name)}} }
