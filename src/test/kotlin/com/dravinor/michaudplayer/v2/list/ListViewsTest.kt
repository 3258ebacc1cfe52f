/*
 * Robolectric tests for the category, channel and guide list views. Each test mounts a view
 * through the test host, checks each row's texts and logo, then presses D-pad keys and compares
 * the ordered event bodies. Focus is placed by props: selectedName with a focusRequestNonce,
 * focusChannelId with a nonce, or a focusTarget string whose part before the colon plays the
 * nonce's role. The last test covers focus that waits for listFocusable and paging that re-arms
 * after rows are appended, and two tests check that rows with the same ids are rebound in place.
 */
package com.dravinor.michaudplayer.v2.list

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Provider
import testsupport.startHost

@RunWith(RobolectricTestRunner::class)
class ListViewsTest {
  @Test
  fun categoryListRendersRowsAndReportsKeys() {
    val host = startHost("list.MichaudTvCategoryListModule")
    val view = host.mount("MichaudTvCategoryList", "cat", mapOf(
      "itemsJson" to """[{"name":"All Channels","count":12345},{"name":"News","count":3},{"name":"Favorites"},{"count":9}]""",
      "selectedName" to "News"))
    // The nameless entry is not shown, and counts get grouping separators. Favorites gets a ♥ and
    // shows 0 when it has no count.
    assertEquals(listOf("All Channels", "12,345", "News", "3", "♥", "Favorites", "0"), view.shownTexts())
    host.setProps("cat", mapOf("focusRequestNonce" to 1))
    // The selected News takes focus first. The second UP, at the top, sends nothing. RIGHT and
    // LEFT are reported as navigation away from News, and CENTER as a select.
    listOf("UP", "UP", "DOWN", "RIGHT", "LEFT", "CENTER").forEach { host.key("DPAD_$it") }
    fun e(name: String, cat: String, i: Int) = ev(name, "name" to cat, "index" to i)
    assertEquals(listOf(e("onCategoryFocus", "News", 1), e("onCategoryFocus", "All Channels", 0), e("onCategoryFocus", "News", 1),
      e("onNavigateRight", "News", 1), e("onNavigateLeft", "News", 1), e("onCategorySelect", "News", 1)), host.eventsOf("cat"))
    // Same names: only the counts are rebound.
    host.setProps("cat", mapOf("itemsJson" to """[{"name":"All Channels","count":12345},{"name":"News","count":4000},{"name":"Favorites"}]"""))
    // The same names rebind only the counts, and 4000 is shown grouped.
    assertEquals(listOf("All Channels", "12,345", "News", "4,000", "♥", "Favorites", "0"), view.shownTexts())
  }

  @Test
  fun channelListRendersRowsLogosAndPagesNearTheEnd() = Provider().use { p ->
    val host = startHost("list.MichaudTvChannelListModule")
    // Rows c2 to c29, which make 30 rows in all.
    val rows = (2 until 30).joinToString("") { """,{"id":"c$it","name":"Ch $it"}""" }
    val view = host.mount("MichaudTvChannelList", "ch", mapOf(
      "rowsJson" to """[{"id":"c0","number":101,"name":"News One","qualityLabel":"HD","logoUrl":"${p.png("logo.png", 80, 80)}","isFavorite":true,
        "nowText":"Morning news","progressPct":40,"nextText":"Next: Weather"},{"id":"c1","name":"sport channel","logoUrl":"${p.url}/none.png"}$rows]""",
      "hasMore" to true, "allowNavigateRight" to true))
    view.item(0).imageViews().single().awaitBitmap()
    view.item(1).imageViews().single().assertFallbackShown()
    assertEquals(listOf("101", "News One", "HD", "★", "Morning news", "Next: Weather", "›"), view.item(0).shownTexts())
    // Without a number, the row shows its position, 2. The failed logo falls back to the name's
    // initials, the quality label defaults to LIVE, and an empty guide shows No guide data.
    assertEquals(listOf("2", "SC", "sport channel", "LIVE", "No guide data", "›"), view.item(1).shownTexts())
    host.setProps("ch", mapOf("focusChannelId" to "c9", "focusRequestNonce" to 1))
    // From c9, the first DOWN reaches c10 and triggers a page request with 30 loaded, and the next
    // reaches c11. LEFT is reported; RIGHT is reported because allowNavigateRight is set; CENTER
    // presses c11.
    listOf("DOWN", "DOWN", "LEFT", "RIGHT", "CENTER").forEach { host.key("DPAD_$it") }
    fun e(name: String, i: Int) = ev(name, "channelId" to "c$i", "index" to i)
    // Back to the row that still holds focus, at its saved top: the next move down centres again.
    host.setProps("ch", mapOf("focusTarget" to "2:c11"))
    host.key("DPAD_DOWN")
    host.idle(300)
    val list = view.all().filterIsInstance<RecyclerView>().first()
    // The expected top leaves 0.42 of the free height (list height minus row height) above row 12,
    // within 4 px.
    assertEquals((list.height - view.item(12).height) * 0.42, view.item(12).top.toDouble(), 4.0)
    assertEquals(listOf(e("onRowFocus", 9), e("onRowFocus", 10), ev("onNeedMore", "loadedCount" to 30), e("onRowFocus", 11),
      e("onNavigateLeft", 11), e("onNavigateRight", 11), e("onRowPress", 11), e("onRowFocus", 12)), host.eventsOf("ch"))
  }

  @Test
  fun guideListRendersBlocksAndReportsKeys() = Provider().use { p ->
    val host = startHost("list.MichaudTvGuideListModule")
    // Rows g2 to g24, which make 25; g4 takes focus on mount.
    val rows = (2 until 25).joinToString("") { """,{"id":"g$it","name":"G $it"}""" }
    val json = """[{"id":"g0","name":"Arte HD","logoUrl":"${p.png("logo.png", 64, 64)}","isPlaying":true,"blocks":[
        {"title":"Now show","timeLabel":"20:00","isNow":true,"flex":2},{"title":"Later","timeLabel":"21:00"}]},{"id":"g1","name":"b","isFavorite":true}$rows]"""
    val view = host.mount("MichaudTvGuideList", "guide", mapOf("rowsJson" to json, "hasMore" to true, "focusChannelId" to "g4", "focusRequestNonce" to 1))
    view.item(0).imageViews().single().awaitBitmap()
    // The ▶ marks isPlaying, and each guide block shows its title and then its time label.
    assertEquals(listOf("▶", "Arte HD", "LIVE", "Now show", "20:00", "Later", "21:00"), view.item(0).shownTexts())
    assertEquals(listOf("2", "B", "b", "LIVE", "★", "No guide data"), view.item(1).shownTexts())
    // RIGHT sends nothing here, because allowNavigateRight is not set.
    listOf("DOWN", "LEFT", "RIGHT", "CENTER").forEach { host.key("DPAD_$it") }
    fun e(name: String, i: Int) = ev(name, "channelId" to "g$i", "index" to i)
    assertEquals(listOf(e("onRowFocus", 4), e("onRowFocus", 5), ev("onNeedMore", "loadedCount" to 25), e("onNavigateLeft", 5),
      e("onRowPress", 5)), host.eventsOf("guide"))
    // Same ids, a renamed channel: its name, label and initials are rebound.
    host.setProps("guide", mapOf("rowsJson" to json.replace("\"name\":\"b\"", "\"name\":\"Canal Plus\",\"qualityLabel\":\"4K\"")))
    // The new two-word name gives the initials CP, and the quality label 4K replaces LIVE.
    assertEquals(listOf("2", "CP", "Canal Plus", "4K", "★", "No guide data"), view.item(1).shownTexts())
  }

  @Test
  fun channelListFocusWaitsForFocusableAndPagingRearmsOnAppend() {
    val host = startHost("list.MichaudTvChannelListModule")
    fun rows(n: Int) = (0 until n).joinToString(",", "[", "]") { """{"id":"c$it","name":"C $it"}""" }
    // Focus target c3 arrives while the list is not focusable, so no event is sent until
    // listFocusable turns true.
    val view = host.mount("MichaudTvChannelList", "ch", mapOf("focusTarget" to "1:c3", "hasMore" to true, "listFocusable" to false, "rowsJson" to rows(5)))
    assertEquals(emptyList<Any>(), host.eventsOf("ch"))
    host.setProps("ch", mapOf("listFocusable" to true))
    host.setProps("ch", mapOf("rowsJson" to rows(8)))
    // The name "C 7" gives the initials C7.
    assertEquals(listOf("8", "C7", "C 7", "LIVE", "No guide data", "›"), view.item(7).shownTexts())
    host.setProps("ch", mapOf("rowsJson" to rows(8).replace("\"C 7\"", "\"Arte HD\",\"qualityLabel\":\"HD\"")))
    assertEquals(listOf("8", "AH", "Arte HD", "HD", "No guide data", "›"), view.item(7).shownTexts())
    // DOWN to c4 pages again with 8 loaded, since the append re-armed the request. Once hasMore is
    // false, the next DOWN to c5 sends no page request.
    host.key("DPAD_DOWN")
    host.setProps("ch", mapOf("hasMore" to false))
    host.key("DPAD_DOWN")
    // A target already handled is ignored; a new nonce moves focus.
    host.setProps("ch", mapOf("focusTarget" to "1:c3"))
    host.setProps("ch", mapOf("focusTarget" to "2:c0"))
    fun e(i: Int) = ev("onRowFocus", "channelId" to "c$i", "index" to i)
    // The repeated nonce 1 adds nothing; nonce 2 moves focus to c0.
    assertEquals(listOf(e(3), ev("onNeedMore", "loadedCount" to 5), e(4), ev("onNeedMore", "loadedCount" to 8), e(5), e(0)), host.eventsOf("ch"))
  }
}
