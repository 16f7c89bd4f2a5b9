package com.jalroza.stream.ui.settings.testing

import androidx.compose.runtime.Immutable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalroza.stream.MainAPI
import com.jalroza.stream.MainPageRequest
import com.jalroza.stream.MovieLoadResponse
import com.jalroza.stream.TvSeriesLoadResponse
import com.jalroza.stream.utils.TestingUtils
import com.jalroza.stream4.state.DerivedState
import com.jalroza.stream4.state.FilterByQuery
import com.jalroza.stream4.state.LogItem
import com.jalroza.stream4.state.LogLevel
import com.jalroza.stream4.state.SearchableDataState
import com.jalroza.stream4.state.SortByName
import com.jalroza.stream4.state.UniqueItem
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One provider's test: its name, language, what it is at, its log and, once done, its outcome. */
@Immutable
data class ImmutableTestResult(
    val name: String,
    val lang: String,
    val status: String,
    override val uuid: Uuid,
    val error: LogLevel? = null,
    val providerTestResult: TestingUtils.TestResultProvider? = null,
    val log: PersistentList<LogItem> = persistentListOf(),
) : UniqueItem

/** How many providers passed and failed. */
data class DerivedTestState(val passed: Int = 0, val failed: Int = 0) : DerivedState<DerivedTestState, ImmutableTestResult> {
    private fun step(value: ImmutableTestResult, by: Int) = when (value.providerTestResult?.success) {
        true -> copy(passed = passed + by)
        false -> copy(failed = failed + by)
        null -> this
    }

    override fun adding(value: ImmutableTestResult) = step(value, 1)
    override fun removing(value: ImmutableTestResult) = step(value, -1)
    override fun clearing() = DerivedTestState()
}

data class TestState(
    val items: SearchableDataState<DerivedTestState, ImmutableTestResult> =
        SearchableDataState.from(DerivedTestState(), persistentMapOf(), SortByName { it.name }, null),
    val query: String = "",
)

sealed class TestAction {
    data class Search(val query: String) : TestAction()
    data class Init(val providers: PersistentList<MainAPI>) : TestAction()
}

/** Runs every provider through main page, load and links, one result each, searchable by name. */
class TestViewModel : ViewModel() {
    private val _state = MutableStateFlow(TestState())
    val state: StateFlow<TestState> = _state.asStateFlow()
    private var job: Job? = null

    fun onAction(action: TestAction) {
        when (action) {
            is TestAction.Search -> _state.update {
                it.copy(query = action.query, items = it.items.filtering(
                    action.query.takeIf { q -> q.isNotBlank() }?.let { q -> FilterByQuery<ImmutableTestResult>(q.lowercase()) { r -> r.name } }
                ))
            }
            is TestAction.Init -> start(action.providers)
        }
    }

    private fun put(result: ImmutableTestResult) = _state.update { it.copy(items = it.items.putting(result.uuid, result)) }

    private fun start(providers: PersistentList<MainAPI>) {
        job?.cancel()
        _state.update { it.copy(items = SearchableDataState.from(DerivedTestState(), persistentMapOf(), SortByName { r -> r.name }, it.items.filter)) }
        job = viewModelScope.launch {
            providers.forEach { api ->
                var result = ImmutableTestResult(api.name, api.lang, "Running", Uuid.random())
                put(result)
                fun log(level: LogLevel, message: String) {
                    result = result.copy(log = result.log.add(LogItem(Clock.System.now(), level, api.name, message)))
                    put(result)
                }
                result = try {
                    withContext(Dispatchers.IO) { test(api, ::log) }
                    result.copy(status = "Passed", providerTestResult = TestingUtils.TestResultProvider(true, null))
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    log(LogLevel.Error, e.message ?: e.toString())
                    result.copy(status = "Failed", error = LogLevel.Error, providerTestResult = TestingUtils.TestResultProvider(false, e))
                }
                put(result)
            }
        }
    }

    /** Main page, then the first title's page, then its links; throws at the first step that gives nothing. */
    private suspend fun test(api: MainAPI, log: (LogLevel, String) -> Unit) {
        val page = api.mainPage.firstOrNull() ?: error("No main page")
        val home = api.getMainPage(1, MainPageRequest(page.name, page.data))?.items?.flatMap { it.list }.orEmpty()
        log(LogLevel.Info, "Main page: ${home.size} titles")
        val first = home.firstOrNull() ?: error("The main page is empty")
        val loaded = api.load(first.url) ?: error("Could not load ${first.name}")
        log(LogLevel.Info, "Loaded ${loaded.name}")
        val data = when (loaded) {
            is MovieLoadResponse -> loaded.dataUrl
            is TvSeriesLoadResponse -> loaded.episodes.firstOrNull()?.data ?: error("No episodes")
            else -> error("Nothing to play")
        }
        var links = 0
        api.loadLinks(data, false, {}) { links++ }
        log(if (links > 0) LogLevel.Info else LogLevel.Error, "Links: $links")
        if (links == 0) error("No links")
    }
}
