/*
 * Robolectric tests for the home-shelf, poster-grid and search-result list views. Each test mounts
 * one view through the test host, feeds it JSON props (images come from PNGs a local Provider
 * serves), and checks what the view draws with shownTexts, item and awaitBitmap. It then presses
 * D-pad keys and compares the ordered (name, body) pairs from eventsOf with pairs built by ev.
 * Each test sets a focusRequestNonce before its keys, and that nonce is what first focuses an
 * item. Image checks wait on the main looper, because finished loads are posted back to it.
 */
package com.dravinor.michaudplayer.v2.list

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Provider
import testsupport.startHost

@RunWith(RobolectricTestRunner::class)
class CardViewsTest {
  @Test
  fun homeShelvesRenderFourCardKindsAndReportKeys() = Provider().use { p ->
    val host = startHost("list.MichaudTvHomeShelvesModule")
    // Adds seven posters, p1 to p7, each with a leading comma so it splices in after p0. With p0
    // and the show_all card, the first shelf holds nine cards, which is the loadedCount reported
    // later.
    val posters = (1 until 8).joinToString("") { """,{"id":"p$it","title":"Film $it"}""" }
    // The third shelf has no title and only one card, whose id is empty. The outer list is later
    // expected to hold just two shelves.
    val view = host.mount("MichaudTvHomeShelves", "home", mapOf("shelvesJson" to """[
      {"id":"s1","title":"Movies","meta":"12 titles","hasMore":true,"cards":[{"id":"p0","title":"Film 0","subtitle":"2020","badge":"8.1",
        "imageUrl":"${p.png("poster.png", 272, 340)}"}$posters,{"id":"all","kind":"show_all"}]},
      {"id":"s2","title":"Live","cards":[{"id":"ch1","kind":"channel","title":"news hub","subtitle":"Now: x","badge":"LIVE",
        "imageUrl":"${p.png("logo.png", 88, 88)}"},{"id":"cw1","kind":"continue","title":"Ep 3","subtitle":"S1","progressPct":40}]},
      {"id":"s3","cards":[{"id":""}]}]"""))
    // Both image cards must show their bitmap, with the fallback hidden, before any texts are
    // read.
    view.item(0, 0).imageViews().single().awaitBitmap()
    view.item(1, 0).imageViews().single().awaitBitmap()
    assertEquals(listOf("Movies", "12 titles"), view.item(0).shownTexts().take(2))
    // A badged poster shows the badge starred, ahead of its title and subtitle.
    assertEquals(listOf("★ 8.1", "Film 0", "2020"), view.item(0, 0).shownTexts())
    // With no image URL the card keeps its FILM fallback text, and a missing subtitle still leaves
    // an empty TextView in the list.
    assertEquals(listOf("FILM", "Film 1", ""), view.item(0, 1).shownTexts())
    // A channel card puts its badge last. The continue card's progressPct adds no text.
    assertEquals(listOf("news hub", "Now: x", "LIVE"), view.item(1, 0).shownTexts())
    assertEquals(listOf("Ep 3", "S1"), view.item(1, 1).shownTexts())
    // The outer RecyclerView adapts two shelves out of the three sent.
    assertEquals(2, view.all().filterIsInstance<androidx.recyclerview.widget.RecyclerView>().first().adapter!!.itemCount)
    host.setProps("home", mapOf("focusRequestNonce" to 1))
    // Starting on p0, LEFT at index 0 leaves the shelf and three RIGHTs walk to p3. DOWN then
    // moves into the second shelf, and CENTER presses there.
    listOf("LEFT", "RIGHT", "RIGHT", "RIGHT", "DOWN", "CENTER").forEach { host.key("DPAD_$it") }
    val events = host.eventsOf("home")
    // Builds a card event for shelf s1. A null kind drops the key, because onNavigateLeft carries
    // no kind.
    fun e(name: String, card: String, i: Int, shelf: String = "s1", kind: String? = "poster") =
      ev(name, *listOfNotNull("shelfId" to shelf, "cardId" to card, kind?.let { "kind" to it }, "index" to i).toTypedArray())
    // By p3, the shelf (which has hasMore set) asks for more with the count of all nine cards,
    // show_all included.
    assertEquals(listOf(e("onCardFocus", "p0", 0), e("onNavigateLeft", "p0", 0, kind = null), e("onCardFocus", "p1", 1),
      e("onCardFocus", "p2", 2), e("onCardFocus", "p3", 3), ev("onNeedMoreShelf", "shelfId" to "s1", "loadedCount" to 9)), events.take(6))
    // Destructuring takes the two events after the first six: the focus inside the second shelf,
    // then the press.
    val (focus, press) = events.drop(6)
    assertEquals("onCardFocus" to "s2", focus.first to (focus.second as Map<*, *>)["shelfId"])
    // A press reports the same body as the focus event just before it.
    assertEquals("onCardPress" to (focus.second as Map<*, *>), press)
  }

  @Test
  fun posterGridRendersPostersAndPagesNearTheEnd() = Provider().use { p ->
    val host = startHost("list.MichaudTvPosterGridModule")
    // Cards i2 to i25, which with i0 and i1 make 26 items.
    val items = (2 until 26).joinToString("") { """,{"id":"i$it","title":"T$it"}""" }
    val view = host.mount("MichaudTvPosterGrid", "grid", mapOf(
      "itemsJson" to """[{"id":"i0","title":"Film 0","year":"2020","rating":"7.5","categoryName":"Action","posterUrl":"${p.png("poster.png", 400, 600)}"},
        {"id":"i1","title":"Film 1","categoryName":"Drama","posterUrl":"${p.url}/none.png"}$items]""",
      "hasMore" to true, "focusItemId" to "i5", "focusRequestNonce" to 1))
    val poster = view.item(0).imageViews().single().awaitBitmap()
    // The 400×600 source comes back as a 200×300 bitmap.
    assertEquals(200 to 300, poster.width to poster.height)
    // i1's posterUrl names a file the provider does not have, so its fallback stays shown.
    view.item(1).imageViews().single().assertFallbackShown()
    assertEquals(listOf("★ 7.5", "Film 0", "2020 · Action"), view.item(0).shownTexts())
    // Without a year, the meta line is only the category.
    assertEquals(listOf("FILM", "Film 1", "Drama"), view.item(1).shownTexts())
    // These events show four columns: DOWN from i5 lands on i9, LEFT reaches i8, and a second LEFT
    // from that first-column cell is reported as leaving the grid.
    listOf("DOWN", "LEFT", "LEFT", "CENTER").forEach { host.key("DPAD_$it") }
    fun e(name: String, i: Int) = ev(name, "itemId" to "i$i", "index" to i)
    // The page request with all 26 loaded comes after the move to i9.
    assertEquals(listOf(e("onItemFocus", 5), e("onItemFocus", 9), ev("onNeedMore", "loadedCount" to 26), e("onItemFocus", 8),
      e("onNavigateLeft", 8), e("onItemPress", 8)), host.eventsOf("grid"))
    // Back to the top, then to a poster fully shown in the second row: it takes focus where it is.
    host.setProps("grid", mapOf("focusItemId" to "i0", "focusRequestNonce" to 2))
    host.setProps("grid", mapOf("focusItemId" to "i5", "focusRequestNonce" to 3))
    host.idle(300)
    assertEquals(true, view.item(5).hasFocus())
    // A scroll offset of 0 shows the grid did not move in order to focus i5.
    assertEquals(0, view.all().filterIsInstance<androidx.recyclerview.widget.RecyclerView>().first().computeVerticalScrollOffset())
  }

  @Test
  fun searchResultsSkipHeadersInGridAndListModes() = Provider().use { p ->
    val host = startHost("list.MichaudTvSearchResultsModule")
    // c1 has no kind and is reported as a channel. The two headers never appear in the focus
    // events.
    val view = host.mount("MichaudTvSearchResults", "search", mapOf("itemsJson" to """[{"id":"h1","kind":"header","title":"Movies","badge":"2"},
      {"id":"m1","kind":"movie","title":"Heat","subtitle":"1995","meta":"Crime","badge":"HD","imageUrl":"${p.png("poster.png", 260, 360)}"},
      {"id":"s1","kind":"series","title":"Dark"},{"id":"h2","kind":"header","title":"Channels"},
      {"id":"c1","title":"news hub","nowText":"Now: x","imageUrl":"${p.png("logo.png", 84, 84)}"},{"id":"more1","kind":"more","title":"Show 10 more"}]""",
      "hasMore" to true, "allowNavigateUpAtTop" to true, "focusRequestNonce" to 1))
    view.item(1).imageViews().single().awaitBitmap()
    view.item(4).imageViews().single().awaitBitmap()
    // In layout order: the header's title and badge; the movie's badge, title and "year · meta";
    // the series fallback, title and empty subtitle; the header with no badge; then the channel
    // and "more" rows, each ending in a › chevron.
    assertEquals(listOf("Movies", "2", "HD", "Heat", "1995 · Crime", "SERIES", "Dark", "", "Channels", "news hub", "", "Now: x", "›",
      "Show 10 more", "›"), view.shownTexts())
    // Focus starts on m1, the first non-header item. UP is reported because allowNavigateUpAtTop
    // is set, and LEFT leaves the grid. RIGHT reaches s1 and LEFT returns. DOWN from m1 passes
    // over header h2 to c1 at index 4.
    listOf("UP", "LEFT", "RIGHT", "LEFT", "DOWN", "CENTER").forEach { host.key("DPAD_$it") }
    // Switching to list mode while focusItemId is already c1 sends no focus event. The next LEFT
    // is reported from c1.
    host.setProps("search", mapOf("focusItemId" to "c1", "layoutMode" to "list"))
    host.key("DPAD_LEFT")
    fun e(name: String, id: String, kind: String, i: Int) = ev(name, "itemId" to id, "kind" to kind, "index" to i)
    assertEquals(listOf(e("onItemFocus", "m1", "movie", 1), ev("onNeedMore", "loadedCount" to 6), e("onNavigateUp", "m1", "movie", 1),
      e("onNavigateLeft", "m1", "movie", 1), e("onItemFocus", "s1", "series", 2), e("onItemFocus", "m1", "movie", 1),
      e("onItemFocus", "c1", "channel", 4), e("onItemPress", "c1", "channel", 4), e("onNavigateLeft", "c1", "channel", 4)), host.eventsOf("search"))
  }

  @Test
  fun homeShelvesPatchSameShelvesInPlace() {
    val host = startHost("list.MichaudTvHomeShelvesModule")
    fun shelves(meta: String, cards: String) = """[{"id":"s1","title":"A","meta":"$meta","hasMore":true,"cards":[$cards]}]"""
    // No Provider is needed, because these cards carry no image URLs.
    val view = host.mount("MichaudTvHomeShelves", "home", mapOf("focusRequestNonce" to 1, "shelvesJson" to shelves("m1", """{"id":"a"},{"id":"b"}""")))
    // JSON nulls read as absent: card a is unchanged.
    host.setProps("home", mapOf("shelvesJson" to shelves("m2", """{"id":"a","title":null,"imageUrl":null},{"id":"b","title":"B2"},{"id":"c","title":"C"}""")))
    // After the patch each of the three cards shows FILM, its title (empty for a) and an empty
    // subtitle, and the shelf meta reads m2.
    assertEquals(listOf("A", "m2", "FILM", "", "", "FILM", "B2", "", "FILM", "C", ""), view.shownTexts())
    host.key("DPAD_RIGHT")
    fun e(card: String, i: Int) = ev("onCardFocus", "shelfId" to "s1", "cardId" to card, "kind" to "poster", "index" to i)
    // Paging fires as soon as focus lands with two cards loaded. After the third card is appended
    // and focus moves to b, it fires again with three, so the append re-arms the request.
    assertEquals(listOf(e("a", 0), ev("onNeedMoreShelf", "shelfId" to "s1", "loadedCount" to 2), e("b", 1),
      ev("onNeedMoreShelf", "shelfId" to "s1", "loadedCount" to 3)), host.eventsOf("home"))
  }
}
