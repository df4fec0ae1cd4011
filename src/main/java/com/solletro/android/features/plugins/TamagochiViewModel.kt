/*
 * Keeps a virtual pet's state in a StateFlow, changes it through care actions and time-based
 * decay, and mirrors it to a "tamagochi" plugin through DeviceRepository. On construction it loads
 * the saved plugin settings once, and a loop then applies passive decay every 30 seconds. Most
 * care actions run in the same order: a decay tick without saving, the sleep, life and cooldown
 * guards, one atomic copy of the state with a recomputed mood, a UI event, a memory entry, a
 * level-up check and a save. Saving writes the whole state as a string map, but only after the
 * plugin has been seen active; `pluginInstalled` caches that. `uiEvents` carries one-shot event
 * keys, while `state` carries everything the screen renders.
 */
package com.solletro.android.features.plugins

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.android.Screen
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * All state changes go through `_state.update` or a direct assignment on `_state`. The repository
 * is used only to read and write plugin settings, list screen plugins and focus the plugin screen.
 */
class TamagochiViewModel(
    private val repository: DeviceRepository
) : ViewModel() {
    /**
     * This is the single source of truth. `mood` is stored in it but is recomputed with deriveMood
     * after almost every change, so it tracks the other fields.
     */
    private val _state = MutableStateFlow(TamagochiState())
    val state: StateFlow<TamagochiState> = _state

    /**
     * With replay 0, a collector that subscribes late never sees earlier events. The 8-slot buffer
     * lets `tryEmit` succeed without suspending while a slow collector catches up; once the buffer
     * is full, `tryEmit` returns false and the event is dropped.
     */
    private val _uiEvents = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 8
    )
    val uiEvents: SharedFlow<String> = _uiEvents

    /**
     * This starts false and is set true only in persistState, after the device reports the plugin
     * as active. It is never reset, so later saves skip the plugin check.
     */
    private var pluginInstalled: Boolean = false

    /**
     * Loading is asynchronous. The loop's first tick comes only after 30 seconds, so the initial
     * decay runs inside loadFromEsp instead.
     */
    init {
        loadFromEsp()
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled, which `delay` honours. With
            // `forcePersist = true`, the state is written every 30 seconds even when nothing
            // changed.
            while (true) {
                delay(30_000)
                tickPassiveState(forcePersist = true)
            }
        }
    }

    /**
     * `tryEmit` does not suspend, so the plain, non-suspending action methods can call this. Its
     * Boolean result is ignored.
     */
    private fun emitUiEvent(event: String) {
        _uiEvents.tryEmit(event)
    }

    /**
     * Reads the saved settings map and merges it over the current state. Each key falls back to
     * the current value when it is missing or does not parse, with a few exceptions noted below.
     */
    private fun loadFromEsp() {
        viewModelScope.launch {
            try {
                // An empty map is treated as nothing saved, so the defaults stay. The decay tick
                // after this block still runs.
                val settings = repository.getPluginSettings("tamagochi")
                if (settings.isNotEmpty()) {
                    // Both values are UTC-based, because currentTimeMillis counts from the epoch
                    // in UTC. `today` is the whole-day index; for example, 1_700_000_000_000 /
                    // 86_400_000 = 19675.
                    val now = System.currentTimeMillis()
                    val today = now / 86_400_000L
                    // `petName` is cut to 18 characters, the same limit as renamePet. `lastEvent`
                    // and `lastFoodKey` fall back to an empty string, not to the current value. A
                    // missing `last_tick_at_ms` becomes now and a missing `last_day_stamp` becomes
                    // today, so an unknown gap causes neither decay nor ageing. Inventory, owned
                    // items and cooldowns are rebuilt by the parse helpers, with
                    // starterInventory() handed to parseCounts.
                    _state.update { current ->
                        current.copy(
                            petName = settings["name"].orEmpty().ifBlank { current.petName }.take(18),
                            hunger = settings["hunger"]?.toIntOrNull() ?: current.hunger,
                            cleanliness = settings["cleanliness"]?.toIntOrNull() ?: current.cleanliness,
                            happiness = settings["happiness"]?.toIntOrNull() ?: current.happiness,
                            energy = settings["energy"]?.toIntOrNull() ?: current.energy,
                            health = settings["health"]?.toIntOrNull() ?: current.health,
                            friendship = settings["friendship"]?.toIntOrNull() ?: current.friendship,
                            coins = settings["coins"]?.toIntOrNull() ?: current.coins,
                            level = settings["level"]?.toIntOrNull() ?: current.level,
                            experiencePoints = settings["xp"]?.toIntOrNull() ?: current.experiencePoints,
                            age = settings["age"]?.toIntOrNull() ?: current.age,
                            lastEvent = settings["last_event"].orEmpty(),
                            eventSeq = settings["action_seq"]?.toIntOrNull() ?: current.eventSeq,
                            primaryColorHex = settings["primary_color_hex"]?.ifBlank { current.primaryColorHex } ?: current.primaryColorHex,
                            accentColorHex = settings["accent_color_hex"]?.ifBlank { current.accentColorHex } ?: current.accentColorHex,
                            bubbleColorHex = settings["bubble_color_hex"]?.ifBlank { current.bubbleColorHex } ?: current.bubbleColorHex,
                            lastFoodKey = settings["last_food_key"].orEmpty(),
                            sameFoodStreak = settings["same_food_streak"]?.toIntOrNull() ?: current.sameFoodStreak,
                            lastTickAtMs = settings["last_tick_at_ms"]?.toLongOrNull() ?: now,
                            lastDayStamp = settings["last_day_stamp"]?.toLongOrNull() ?: today,
                            lastOpenDayStamp = settings["last_open_day_stamp"]?.toLongOrNull() ?: current.lastOpenDayStamp,
                            lastGrantDayStamp = settings["last_grant_day_stamp"]?.toLongOrNull() ?: current.lastGrantDayStamp,
                            dailyStreak = settings["daily_streak"]?.toIntOrNull() ?: current.dailyStreak,
                            careStreak = settings["care_streak"]?.toIntOrNull() ?: current.careStreak,
                            lastCareAtMs = settings["last_care_at_ms"]?.toLongOrNull() ?: current.lastCareAtMs,
                            sleepUntilMs = settings["sleep_until_ms"]?.toLongOrNull() ?: current.sleepUntilMs,
                            homeComfort = settings["home_comfort"]?.toIntOrNull() ?: current.homeComfort,
                            inventory = parseCounts(settings["inventory"].orEmpty(), starterInventory()),
                            ownedMarketItems = parseStringSet(settings["owned_market_items"].orEmpty()),
                            cooldowns = parseLongMap(settings["cooldowns"].orEmpty()),
                            dailyFeedCount = settings["daily_feed_count"]?.toIntOrNull() ?: current.dailyFeedCount,
                            dailyPlayCount = settings["daily_play_count"]?.toIntOrNull() ?: current.dailyPlayCount,
                            dailyBathCount = settings["daily_bath_count"]?.toIntOrNull() ?: current.dailyBathCount,
                            dailySleepCount = settings["daily_sleep_count"]?.toIntOrNull() ?: current.dailySleepCount,
                            dailyTreatCount = settings["daily_treat_count"]?.toIntOrNull() ?: current.dailyTreatCount,
                            dailyRoutineCount = settings["daily_routine_count"]?.toIntOrNull() ?: current.dailyRoutineCount,
                            dailyMarketCount = settings["daily_market_count"]?.toIntOrNull() ?: current.dailyMarketCount
                        )
                    }
                }
                // Applies the decay for the time that passed since the saved `lastTickAtMs`, then
                // writes the merged result back.
                tickPassiveState(forcePersist = true)
            } catch (e: Exception) {
                // If the read failed, decay still runs on whatever state is held, but nothing is
                // written.
                tickPassiveState(forcePersist = false)
            }
        }
    }

    /**
     * Any failure is swallowed by runCatching, so the caller gets no feedback.
     */
    fun focusOnEsp() {
        viewModelScope.launch {
            runCatching { repository.focusPluginScreen("tamagochi") }
        }
    }

    /**
     * Trimming happens before newlines are replaced, so a leading or trailing newline is removed
     * rather than turned into a space. For example, "  Bo\nbo  " becomes "Bo bo". A blank result
     * only sets a notice; nothing is saved and no event is emitted.
     */
    fun renamePet(name: String) {
        val clean = name.trim().replace("\n", " ").take(18)
        if (clean.isBlank()) {
            _state.update { it.copy(notice = "Isim bos olamaz.") }
            return
        }
        _state.update {
            it.copy(
                petName = clean,
                lastAction = "Isim degisti",
                lastEvent = "rename",
                eventSeq = it.eventSeq + 1,
                routineReaction = "$clean adini duydu",
                routineReactionUntilMs = System.currentTimeMillis() + 2_200
            )
        }
        emitUiEvent("rename")
        pushMemory("Ismi $clean oldu", "ID")
        persistState()
    }

    /**
     * The hex string is stored exactly as passed, then saved. The other two colour setters follow
     * the same pattern.
     */
    fun setPrimaryColor(hex: String) {
        _state.update { it.copy(primaryColorHex = hex, lastAction = "Ana renk degisti") }
        persistState()
    }

    fun setAccentColor(hex: String) {
        _state.update { it.copy(accentColorHex = hex, lastAction = "Vurgu rengi degisti") }
        persistState()
    }

    fun setBubbleColor(hex: String) {
        _state.update { it.copy(bubbleColorHex = hex, lastAction = "Ekran rengi degisti") }
        persistState()
    }

    /**
     * The decay tick comes first, so the guards and stat checks see up-to-date values. An unknown
     * foodKey returns without any message.
     */
    fun feed(foodKey: String) {
        tickPassiveState(forcePersist = false)
        val now = System.currentTimeMillis()
        val food = FoodCatalog.find { it.key == foodKey } ?: return
        val current = _state.value
        if (blockedForSleepOrLife(current, now)) return

        // Each food has its own cooldown key, so a different food can be given during another
        // food's 90-second cooldown.
        val cooldownKey = "feed_${food.key}"
        if (rejectCooldown(cooldownKey, now)) return

        // A food that is missing from the map counts as zero.
        val inventoryCount = current.inventory[food.key] ?: 0
        if (inventoryCount <= 0) {
            tell("Bu mama envanterde yok. Marketten al veya bakim odulu kazan.")
            return
        }

        // Hunger works as fullness here: higher means fuller, and decay lowers it. When overfed,
        // the item is still used up and counted, but the pet gains no stats, coins or reward
        // items, loses 3 happiness and 1 health, and gets only 1 XP.
        val overfeed = current.hunger >= 92
        val repeatedFood = current.lastFoodKey == food.key
        // Example: last food "apple" with streak 2, and apple again, gives repeatStreak 3 and
        // penalty 4. A different food resets the streak to 1 with penalty 0.
        val repeatStreak = if (repeatedFood) current.sameFoodStreak + 1 else 1
        val varietyPenalty = when {
            repeatedFood && repeatStreak >= 3 -> 4
            repeatedFood -> 2
            else -> 0
        }
        val reward = if (overfeed) 0 else careReward(current, baseCoins = 2, now = now).coins
        // When overfed, the care streak is left exactly as it was instead of advancing.
        val rewardStreak = if (overfeed) current.careStreak else careReward(current, baseCoins = 2, now = now).streak
        // The item is removed first. Reward items for the new streak are then added on top, except
        // when overfed.
        val nextInventory = current.inventory.toMutableMap().apply {
            put(food.key, (inventoryCount - 1).coerceAtLeast(0))
        }.let { if (!overfeed) rewardInventory(it, rewardStreak) else it }

        // Every stat is clamped to 0..100, while coins only have a floor of 0. The feed cooldown
        // entry expires 90 seconds from now.
        _state.update { state ->
            state.copy(
                hunger = (state.hunger + if (overfeed) 0 else food.hunger).coerceIn(0, 100),
                happiness = (state.happiness + if (overfeed) -3 else food.happiness - varietyPenalty).coerceIn(0, 100),
                health = (state.health + if (overfeed) -1 else food.health).coerceIn(0, 100),
                energy = (state.energy + if (overfeed) 0 else food.energy).coerceIn(0, 100),
                friendship = (state.friendship + if (overfeed) 0 else food.friendship).coerceIn(0, 100),
                coins = (state.coins + reward).coerceAtLeast(0),
                experiencePoints = state.experiencePoints + if (overfeed) 1 else 6,
                lastAction = if (overfeed) "Tokum" else "${food.label} yedi",
                lastEvent = if (overfeed) state.lastEvent else "eat",
                eventSeq = if (overfeed) state.eventSeq else state.eventSeq + 1,
                routineReaction = if (overfeed) "Biraz sonra tekrar dene" else "+${reward} coin",
                routineReactionUntilMs = now + 2_200,
                lastFoodKey = food.key,
                sameFoodStreak = repeatStreak,
                careStreak = rewardStreak,
                lastCareAtMs = if (overfeed) state.lastCareAtMs else now,
                dailyFeedCount = state.dailyFeedCount + 1,
                inventory = nextInventory,
                cooldowns = state.cooldowns + (cooldownKey to now + 90_000L)
            ).let { next -> next.copy(mood = deriveMood(next)) }
        }
        // Overfeeding changes no event, so `lastEvent` and `eventSeq` stay put and nothing is
        // emitted. A memory entry is still pushed.
        if (!overfeed) emitUiEvent("eat")
        pushMemory(if (overfeed) "Tok oldugunu anlatti" else "${food.label} yedi", "FD")
        checkLevelUp()
        persistState()
    }

    /**
     * This is the bath action and follows the same order as feed: tick, guards, then one state
     * update.
     */
    fun banyo() {
        tickPassiveState(forcePersist = false)
        val now = System.currentTimeMillis()
        val current = _state.value
        if (blockedForSleepOrLife(current, now)) return
        if (rejectCooldown("bath", now)) return
        // Both conditions are needed, so the first bath of each day always counts in full,
        // whatever the cleanliness. A repeated bath on a clean pet earns 0 coins and keeps the
        // care streak unchanged.
        val alreadyClean = current.cleanliness >= 95 && current.dailyBathCount > 0
        val reward = if (alreadyClean) CareReward(0, current.careStreak) else careReward(current, baseCoins = 3, now = now)

        // The 240-second cooldown and the daily bath counter apply even when the pet was already
        // clean.
        _state.update {
            it.copy(
                cleanliness = (it.cleanliness + if (alreadyClean) 0 else 30).coerceIn(0, 100),
                happiness = (it.happiness + if (alreadyClean) -2 else 5).coerceIn(0, 100),
                health = (it.health + if (alreadyClean) 0 else 2).coerceIn(0, 100),
                friendship = (it.friendship + if (alreadyClean) 0 else 1).coerceIn(0, 100),
                coins = it.coins + reward.coins,
                experiencePoints = it.experiencePoints + if (alreadyClean) 1 else 5,
                lastAction = if (alreadyClean) "Zaten temiz" else "Temizlendi",
                lastEvent = if (alreadyClean) it.lastEvent else "bath",
                eventSeq = if (alreadyClean) it.eventSeq else it.eventSeq + 1,
                routineReaction = if (alreadyClean) "Yine mi banyo?" else "+${reward.coins} coin",
                routineReactionUntilMs = now + 2_200,
                careStreak = reward.streak,
                lastCareAtMs = if (alreadyClean) it.lastCareAtMs else now,
                dailyBathCount = it.dailyBathCount + 1,
                inventory = if (alreadyClean) it.inventory else rewardInventory(it.inventory, reward.streak),
                cooldowns = it.cooldowns + ("bath" to now + 240_000L)
            ).let { next -> next.copy(mood = deriveMood(next)) }
        }
        if (!alreadyClean) emitUiEvent("bath")
        pushMemory(if (alreadyClean) "Banyodan sikildi" else "Temizlendi", "CL")
        checkLevelUp()
        persistState()
    }

    /**
     * This is the treatment action. Unlike the other care actions it only refuses while sleeping,
     * so it is the one action that can bring back a pet that is no longer alive.
     */
    fun tedavi() {
        tickPassiveState(forcePersist = false)
        val now = System.currentTimeMillis()
        val current = _state.value
        if (isSleeping(current, now)) {
            tell("Uyurken tedavi etme; uyansin.")
            return
        }
        if (rejectCooldown("medicine", now)) return
        // A healthy, clean, living pet is turned away before any coins are spent.
        if (current.health >= 100 && current.cleanliness >= 75 && current.isAlive) {
            tell("Su an tedaviye ihtiyaci yok.")
            return
        }
        // Reviving a pet that is no longer alive costs more.
        val cost = if (current.isAlive) 6 else 16
        // Example: a dead pet with 20 coins pays 16. It returns at 0 + 34 = 34 health, which
        // deriveMood still reports as SICK because 34 is below 40.
        if (current.coins < cost) {
            tell("Tedavi icin $cost coin gerekiyor.")
            return
        }
        val reward = careReward(current, baseCoins = 1, now = now)
        _state.update {
            it.copy(
                health = (it.health + 34).coerceIn(0, 100),
                cleanliness = (it.cleanliness + 8).coerceIn(0, 100),
                happiness = (it.happiness + 3).coerceIn(0, 100),
                friendship = (it.friendship + 2).coerceIn(0, 100),
                coins = (it.coins - cost + reward.coins).coerceAtLeast(0),
                experiencePoints = it.experiencePoints + 7,
                isAlive = true,
                lastAction = "Tedavi edildi",
                lastEvent = "heal",
                eventSeq = it.eventSeq + 1,
                routineReaction = "Tedavi -$cost / odul +${reward.coins}",
                routineReactionUntilMs = now + 2_400,
                careStreak = reward.streak,
                lastCareAtMs = now,
                dailyTreatCount = it.dailyTreatCount + 1,
                cooldowns = it.cooldowns + ("medicine" to now + 480_000L)
            ).let { next -> next.copy(mood = deriveMood(next)) }
        }
        emitUiEvent("heal")
        emitUiEvent("heal")
        pushMemory("Tedavi edildi", "MD")
        checkLevelUp()
        persistState()
    }

    /**
     * Petting adds to `dailyPlayCount`, the same counter that oyna uses, and has its own
     * 120-second cooldown.
     */
    fun sev() {
        tickPassiveState(forcePersist = false)
        val now = System.currentTimeMillis()
        val current = _state.value
        if (blockedForSleepOrLife(current, now)) return
        if (rejectCooldown("pet", now)) return
        val reward = careReward(current, baseCoins = 2, now = now)
        _state.update {
            it.copy(
                happiness = (it.happiness + 8).coerceIn(0, 100),
                friendship = (it.friendship + 4).coerceIn(0, 100),
                coins = it.coins + reward.coins,
                experiencePoints = it.experiencePoints + 4,
                lastAction = "Ilgi gordu",
                lastEvent = "love",
                eventSeq = it.eventSeq + 1,
                routineReaction = "+${reward.coins} coin",
                routineReactionUntilMs = now + 2_200,
                careStreak = reward.streak,
                lastCareAtMs = now,
                dailyPlayCount = it.dailyPlayCount + 1,
                inventory = rewardInventory(it.inventory, reward.streak),
                cooldowns = it.cooldowns + ("pet" to now + 120_000L)
            ).let { next -> next.copy(mood = deriveMood(next)) }
        }
        emitUiEvent("love")
        emitUiEvent("love")
        pushMemory("Ilgi gordu", "FR")
        checkLevelUp()
        persistState()
    }

    /**
     * `kind` is matched as a string. Any value other than "music" or "talk" shares the "play_ball"
     * cooldown and the "play" event.
     */
    fun oyna(kind: String) {
        tickPassiveState(forcePersist = false)
        val now = System.currentTimeMillis()
        val current = _state.value
        if (blockedForSleepOrLife(current, now)) return
        val cooldownKey = when (kind) {
            "music" -> "play_music"
            "talk" -> "talk"
            else -> "play_ball"
        }
        if (rejectCooldown(cooldownKey, now)) return
        // The energy check comes after the cooldown check. A tired pet is therefore refused only
        // when its cooldown has already expired.
        if (current.energy < 12) {
            tell("Cok yorgun; once uyut.")
            return
        }
        val reward = careReward(current, baseCoins = if (kind == "music") 3 else 4, now = now)
        // Only the exact value "ball" gets the heavier cost. Every other kind, including unmatched
        // ones, costs 3 hunger and 7 energy. Example: energy 20 with "ball" drops to 6.
        val hungerCost = when (kind) {
            "ball" -> 7
            else -> 3
        }
        val energyCost = when (kind) {
            "ball" -> 14
            else -> 7
        }
        _state.update {
            it.copy(
                happiness = (it.happiness + when (kind) {
                    "talk" -> 7
                    else -> 13
                }).coerceIn(0, 100),
                energy = (it.energy - energyCost).coerceIn(0, 100),
                hunger = (it.hunger - hungerCost).coerceIn(0, 100),
                friendship = (it.friendship + when (kind) {
                    "talk" -> 3
                    else -> 2
                }).coerceIn(0, 100),
                coins = it.coins + reward.coins,
                experiencePoints = it.experiencePoints + 8,
                lastAction = when (kind) {
                    "music" -> "Muzik dinledi"
                    "talk" -> "Konustu"
                    else -> "Oyun oynadi"
                },
                lastEvent = when (kind) {
                    "music" -> "music"
                    "talk" -> "talk"
                    else -> "play"
                },
                eventSeq = it.eventSeq + 1,
                routineReaction = "+${reward.coins} coin",
                routineReactionUntilMs = now + 2_200,
                careStreak = reward.streak,
                lastCareAtMs = now,
                dailyPlayCount = it.dailyPlayCount + 1,
                inventory = rewardInventory(it.inventory, reward.streak),
                cooldowns = it.cooldowns + (cooldownKey to now + 120_000L)
            ).let { next -> next.copy(mood = deriveMood(next)) }
        }
        emitUiEvent(
            when (kind) {
                "music" -> "music"
                "talk" -> "talk"
                else -> "play"
            }
        )
        emitUiEvent(
            when (kind) {
                "music" -> "music"
                "talk" -> "talk"
                else -> "play"
            }
        )
        pushMemory(
            when (kind) {
                "music" -> "Muzik moduna girdi"
                "talk" -> "Sohbet etti"
                else -> "Oyun oynadi"
            },
            "PL"
        )
        checkLevelUp()
        persistState()
    }

    /**
     * Energy is not raised here. It rises in applyPassiveDecay while `sleepUntilMs` lies in the
     * future, plus 12 on waking.
     */
    fun uyut(hours: Int = 3) {
        tickPassiveState(forcePersist = false)
        val now = System.currentTimeMillis()
        val current = _state.value
        // There is no sleeping check. A second call during sleep is stopped by the "sleep"
        // cooldown, which lasts exactly as long as the sleep itself.
        if (!current.isAlive) return
        if (rejectCooldown("sleep", now)) return
        if (current.energy >= 96) {
            tell("Enerjisi zaten yuksek.")
            return
        }
        // Example: hours = 8 is clamped to 6, giving 21_600_000 ms. hours = 1 becomes 2.
        val durationMs = hours.coerceIn(2, 6) * 60 * 60 * 1000L
        val reward = careReward(current, baseCoins = 2, now = now)
        _state.update {
            it.copy(
                happiness = (it.happiness + 2).coerceIn(0, 100),
                health = (it.health + 2).coerceIn(0, 100),
                coins = it.coins + reward.coins,
                experiencePoints = it.experiencePoints + 5,
                lastAction = "${hours.coerceIn(2, 6)} saat uyuyor",
                lastEvent = "sleep",
                eventSeq = it.eventSeq + 1,
                routineReaction = "Uyku basladi",
                routineReactionUntilMs = now + 2_200,
                careStreak = reward.streak,
                lastCareAtMs = now,
                sleepUntilMs = now + durationMs,
                dailySleepCount = it.dailySleepCount + 1,
                cooldowns = it.cooldowns + ("sleep" to now + durationMs)
            ).let { next -> next.copy(mood = deriveMood(next)) }
        }
        pushMemory("${hours.coerceIn(2, 6)} saatlik uykuya gecti", "ZZ")
        persistState()
    }

    /**
     * Food items, those with a foodKey, can be bought again and again, one inventory unit each
     * time. Home items can be owned only once and add comfort, happiness and health. A dead pet is
     * not blocked here.
     */
    fun buyMarketItem(itemKey: String) {
        tickPassiveState(forcePersist = false)
        val now = System.currentTimeMillis()
        val item = MarketCatalog.find { it.key == itemKey } ?: return
        val current = _state.value
        if (isSleeping(current, now)) {
            tell("Uyurken markete gidemez.")
            return
        }
        if (rejectCooldown("market", now)) return
        if (item.foodKey == null && item.key in current.ownedMarketItems) {
            tell("Bu ev urunu zaten alindi.")
            return
        }
        // Because the coin check happens first, the subtraction below has no clamp.
        if (current.coins < item.price) {
            tell("${item.label} icin ${item.price} coin gerekiyor.")
            return
        }
        _state.update {
            val nextInventory = it.inventory.toMutableMap()
            val nextOwned = it.ownedMarketItems.toMutableSet()
            var nextComfort = it.homeComfort
            var nextHappiness = it.happiness
            var nextHealth = it.health
            if (item.foodKey != null) {
                nextInventory[item.foodKey] = (nextInventory[item.foodKey] ?: 0) + 1
            } else {
                nextOwned += item.key
                // Comfort is capped at 40. That is the level at which comfortShield in
                // applyPassiveDecay reaches its maximum of 5.
                nextComfort = (nextComfort + item.comfort).coerceAtMost(40)
                nextHappiness = (nextHappiness + item.happiness).coerceIn(0, 100)
                nextHealth = (nextHealth + item.health).coerceIn(0, 100)
            }
            it.copy(
                coins = it.coins - item.price,
                happiness = nextHappiness,
                health = nextHealth,
                lastAction = "${item.label} alindi",
                lastEvent = "market",
                eventSeq = it.eventSeq + 1,
                routineReaction = "-${item.price} coin",
                routineReactionUntilMs = now + 1_800,
                inventory = nextInventory,
                ownedMarketItems = nextOwned,
                homeComfort = nextComfort,
                dailyMarketCount = it.dailyMarketCount + 1,
                cooldowns = it.cooldowns + ("market" to now + 20_000L)
            ).let { next -> next.copy(mood = deriveMood(next)) }
        }
        emitUiEvent("market")
        pushMemory("Marketten ${item.label} alindi", "MK")
        persistState()
    }

    /**
     * Runs without a decay tick and without a cooldown, so every qualifying arrival adds
     * happiness, friendship and a routine count.
     */
    fun applyRoutineArrival(previousRoute: String?) {
        val context = routeToContext(previousRoute)
        if (context == TamagochiRoutineContext.NONE) return
        val now = System.currentTimeMillis()
        // The reaction is chosen from the mood before this update. `context.hint` is the fallback
        // text for moods without a fixed line.
        val reaction = reactionByMood(
            context.hint,
            excited = "${context.label} hosuna gitti",
            sleepy = "${context.label} sirasinda esnedi"
        )
        // Setting `lastRoutineContext` can change the mood: deriveMood checks it for MUSIC,
        // WEATHER and GIF once no need-based mood applies.
        _state.update { state ->
            state.copy(
                happiness = (state.happiness + 2).coerceIn(0, 100),
                friendship = (state.friendship + 1).coerceIn(0, 100),
                lastAction = context.label,
                lastRoutineContext = context,
                routineReaction = reaction,
                routineReactionUntilMs = now + 2_800,
                dailyRoutineCount = state.dailyRoutineCount + 1
            ).let { next -> next.copy(mood = deriveMood(next)) }
        }
        pushMemory("Rutin ekrandan geldi: ${context.label}", "RT")
        persistState()
    }

    /**
     * Clears the reaction text only after its deadline has passed. Nothing in this class calls it.
     */
    fun clearReactionIfExpired() {
        val now = System.currentTimeMillis()
        _state.update {
            if (it.routineReaction.isBlank() || now < it.routineReactionUntilMs) {
                it
            } else {
                it.copy(routineReaction = "", routineReactionUntilMs = 0L)
            }
        }
    }

    /**
     * The first matching branch wins, so the order is the priority. Example: health 35 with energy
     * 10 gives SICK, not SLEEPY. A pet that is not alive is SAD even while asleep. Because this
     * reads the clock, whether the pet counts as sleeping depends on when it is called.
     */
    fun deriveMood(state: TamagochiState): TamagochiMood {
        val now = System.currentTimeMillis()
        return when {
            !state.isAlive -> TamagochiMood.SAD
            isSleeping(state, now) -> TamagochiMood.SLEEPING
            state.health < 40 || state.cleanliness < 12 || state.hunger < 12 -> TamagochiMood.SICK
            state.energy < 15 -> TamagochiMood.SLEEPY
            state.hunger < 20 && state.happiness < 38 -> TamagochiMood.ANGRY
            state.happiness < 25 -> TamagochiMood.SAD
            state.lastRoutineContext == TamagochiRoutineContext.MUSIC &&
                state.happiness >= 55 -> TamagochiMood.MUSIC
            state.lastRoutineContext == TamagochiRoutineContext.WEATHER ->
                TamagochiMood.WEATHER
            state.lastRoutineContext == TamagochiRoutineContext.GIF ->
                TamagochiMood.SURPRISED
            state.friendship >= 65 && state.happiness >= 72 -> TamagochiMood.EXCITED
            state.friendship >= 45 -> TamagochiMood.HAPPY
            state.friendship <= 10 && state.happiness < 42 ->
                TamagochiMood.BORED
            // This is reached only when nothing above matched. Friendship from 11 to 19 or from 35
            // to 44, with no other condition met, falls through to CALM.
            state.friendship in 20..34 -> TamagochiMood.SHY
            else -> TamagochiMood.CALM
        }
    }

    /**
     * `age` grows by one per UTC day change in applyPassiveDecay. Example: age 5 is BABY, and age
     * 6 is CHILD.
     */
    fun stageFor(state: TamagochiState = _state.value): TamagochiStage =
        when {
            state.age < 2 -> TamagochiStage.EGG
            state.age < 6 -> TamagochiStage.BABY
            state.age < 18 -> TamagochiStage.CHILD
            state.age < 40 -> TamagochiStage.TEEN
            else -> TamagochiStage.ADULT
        }

    /**
     * Most branches read the daily counters, which reset at each day change, so the branch an
     * adult gets can change from one day to the next.
     */
    fun adultBranchFor(state: TamagochiState = _state.value): String {
        if (stageFor(state) != TamagochiStage.ADULT) return ""
        return when {
            state.homeComfort >= 24 && state.friendship >= 55 -> "Ev ustasi"
            state.lastRoutineContext == TamagochiRoutineContext.MUSIC &&
                state.dailyRoutineCount >= 2 -> "Muzisyen"
            state.dailySleepCount >= 2 || state.energy < 25 -> "Uykucu"
            state.dailyPlayCount >= 3 && state.happiness >= 70 -> "Oyuncu"
            state.dailyFeedCount >= 2 && state.friendship >= 55 -> "Gurme"
            state.dailyRoutineCount >= 3 -> "Maceraci"
            else -> "Dengeli"
        }
    }

    /**
     * The quests are built fresh from the state on each call and never stored. Here the reward
     * values are only carried in the returned objects.
     */
    fun dailyQuests(state: TamagochiState = _state.value): List<TamagochiQuest> = listOf(
        TamagochiQuest(
            id = "feed_2",
            title = "Iki kez besle",
            hint = "Bugun iki farkli mama dene.",
            progress = state.dailyFeedCount.coerceAtMost(2),
            goal = 2,
            reward = 8,
            completed = state.dailyFeedCount >= 2
        ),
        TamagochiQuest(
            id = "play_1",
            title = "Bir kez etkiles",
            hint = "Oyun, konusma veya sevme yap.",
            progress = state.dailyPlayCount.coerceAtMost(1),
            goal = 1,
            reward = 10,
            completed = state.dailyPlayCount >= 1
        ),
        TamagochiQuest(
            id = "clean_80",
            title = "Temiz tut",
            hint = "Temizlik seviyesini %80 ustunde tut.",
            progress = state.cleanliness.coerceAtMost(100),
            goal = 80,
            reward = 6,
            completed = state.cleanliness >= 80
        ),
        TamagochiQuest(
            id = "streak_3",
            title = "Bakim zinciri",
            hint = "Bakim streakini 3'e cikar.",
            progress = state.careStreak.coerceAtMost(3),
            goal = 3,
            reward = 12,
            completed = state.careStreak >= 3
        )
    )

    /**
     * Returns at most the four newest memories, newest first.
     */
    fun recentMemories(state: TamagochiState = _state.value): List<TamagochiMemory> =
        state.memories.takeLast(4).reversed()

    private data class CareReward(val coins: Int, val streak: Int)

    /**
     * When the decay pass changed anything, the new state is assigned, then a level-up check runs,
     * then it is saved if asked. Otherwise a save still happens when `forcePersist` is set.
     */
    private fun tickPassiveState(forcePersist: Boolean = true) {
        val now = System.currentTimeMillis()
        val before = _state.value
        val next = applyPassiveDecay(before, now)
        // This is data-class equality over the whole state. lastTickAtMs moves only once a whole
        // minute has passed, so a pass within the same minute usually leaves it equal.
        if (next != before) {
            _state.value = next
            checkLevelUp()
            if (forcePersist) persistState()
        } else if (forcePersist) {
            persistState()
        }
    }

    /**
     * Applies, in order: the day change, the daily grant, waking, minute-based decay, death, then
     * mood and cooldown cleanup. Example while awake with homeComfort 16: the shield is 2, and
     * over 100 minutes the losses are hunger 6, cleanliness 3, energy 5 and happiness 3.
     */
    private fun applyPassiveDecay(state: TamagochiState, now: Long): TamagochiState {
        var next = state
        // If the clock moved back, elapsed time becomes 0. Partial minutes are dropped, and
        // because `lastTickAtMs` is then set to now, the leftover seconds are lost. For example,
        // 90 seconds counts as 1 minute.
        val elapsedMinutes = ((now - state.lastTickAtMs).coerceAtLeast(0L) / 60_000L).toInt()
        val today = now / 86_400_000L
        // A new day ages the pet and resets the per-day counters.
        if (today > state.lastDayStamp) {
            // Example: lastDayStamp 19673 and today 19675 add 2 to age.
            next = next.copy(
                age = next.age + (today - state.lastDayStamp).toInt(),
                sameFoodStreak = 0,
                lastDayStamp = today,
                dailyFeedCount = 0,
                dailyPlayCount = 0,
                dailyBathCount = 0,
                dailySleepCount = 0,
                dailyTreatCount = 0,
                dailyRoutineCount = 0,
                dailyMarketCount = 0
            )
        }
        // This runs on every pass, but it pays out only once per UTC day.
        next = applyDailyGrant(next, now)
        // Waking is handled before decay. The elapsed span is then decayed through whichever
        // branch isSleeping picks for the updated state.
        if (next.sleepUntilMs > 0L && now >= next.sleepUntilMs) {
            next = next.copy(
                energy = (next.energy + 12).coerceIn(0, 100),
                lastAction = "Uyandi",
                routineReaction = "Dinlenmis uyandi",
                routineReactionUntilMs = now + 2_400,
                sleepUntilMs = 0L
            )
        }
        if (elapsedMinutes > 0) {
            // Example: homeComfort 40 gives 40 / 8 = 5, the cap. Below 8 comfort there is no
            // shield.
            val comfortShield = (next.homeComfort / 8).coerceIn(0, 5)
            // While asleep, hunger still drops by at least 1 and energy rises by at least 1 on
            // every pass that covers a whole minute.
            if (isSleeping(next, now)) {
                next = next.copy(
                    hunger = (next.hunger - (elapsedMinutes / 25).coerceAtLeast(1)).coerceIn(0, 100),
                    cleanliness = (next.cleanliness - (elapsedMinutes / 45).coerceAtLeast(0)).coerceIn(0, 100),
                    energy = (next.energy + (elapsedMinutes / 5).coerceAtLeast(1)).coerceIn(0, 100),
                    health = (next.health + (elapsedMinutes / 35).coerceAtLeast(0)).coerceIn(0, 100),
                    lastTickAtMs = now
                )
            } else {
                val hungerLoss = ((elapsedMinutes / 13).coerceAtLeast(1) - comfortShield / 2).coerceAtLeast(1)
                val cleanlinessLoss = ((elapsedMinutes / 18).coerceAtLeast(1) - comfortShield).coerceAtLeast(0)
                val energyLoss = ((elapsedMinutes / 16).coerceAtLeast(1) - comfortShield / 2).coerceAtLeast(1)
                val happinessLoss = ((elapsedMinutes / 24).coerceAtLeast(1) - comfortShield / 2).coerceAtLeast(0)
                // The thresholds are checked against the values before this pass's losses, so low
                // stats cost health in the same pass they are reduced further.
                val healthLoss = when {
                    next.hunger < 15 || next.cleanliness < 15 || next.energy < 10 -> (elapsedMinutes / 10).coerceAtLeast(1)
                    next.hunger < 30 || next.cleanliness < 30 -> (elapsedMinutes / 24).coerceAtLeast(1)
                    else -> 0
                }
                val nextHunger = (next.hunger - hungerLoss).coerceIn(0, 100)
                val nextCleanliness = (next.cleanliness - cleanlinessLoss).coerceIn(0, 100)
                val nextEnergy = (next.energy - energyLoss).coerceIn(0, 100)
                next = next.copy(
                    hunger = nextHunger,
                    cleanliness = nextCleanliness,
                    happiness = (next.happiness - happinessLoss).coerceIn(0, 100),
                    energy = nextEnergy,
                    health = (next.health - healthLoss).coerceIn(0, 100),
                    friendship = (if (elapsedMinutes >= 120) next.friendship - 1 else next.friendship)
                        .coerceIn(0, 100),
                    lastTickAtMs = now
                )
            }
        } else {
            // When no whole minute has passed, the stamp stays put, so seconds keep adding up
            // across the 30-second ticks. It moves back only if the clock is now earlier than the
            // stored value.
            next = next.copy(lastTickAtMs = minOf(now, state.lastTickAtMs))
        }
        // Health stays at 0. Only tedavi sets `isAlive` back to true.
        if (next.health <= 0) {
            next = next.copy(
                isAlive = false,
                routineReaction = "Cok yoruldu",
                routineReactionUntilMs = now + 3_000
            )
        }
        // Cooldowns whose expiry time has passed are dropped here. That alone can make the result
        // differ from the input in tickPassiveState.
        val mood = deriveMood(next)
        return next.copy(
            mood = mood,
            cooldowns = next.cooldowns.filterValues { it > now }
        )
    }

    /**
     * Grants coins and food once per UTC day. If the grant was already paid today, it only records
     * today as an open day.
     */
    private fun applyDailyGrant(state: TamagochiState, now: Long): TamagochiState {
        val today = now / 86_400_000L
        if (state.lastGrantDayStamp == today) return state.copy(lastOpenDayStamp = today)

        // Opened yesterday extends the streak; opened today without a grant keeps at least 1; any
        // other gap resets it to 1. The streak is capped at 30.
        val nextStreak = when {
            state.lastOpenDayStamp == today -> state.dailyStreak.coerceAtLeast(1)
            state.lastOpenDayStamp == today - 1L -> state.dailyStreak + 1
            else -> 1
        }.coerceIn(1, 30)
        // Example: streak 5 gives 12 + 4 * 3 = 24 coins. The cap of 60 is reached at streak 17.
        val bonus = (12 + ((nextStreak - 1) * 3)).coerceAtMost(60)
        val inventory = state.inventory.toMutableMap().apply {
            put("classic", (get("classic") ?: 0) + 1)
            put("apple", (get("apple") ?: 0) + 1)
            if (nextStreak >= 3) put("pear", (get("pear") ?: 0) + 1)
            if (nextStreak >= 7) put("favorite", (get("favorite") ?: 0) + 1)
        }
        return state.copy(
            coins = state.coins + bonus,
            lastAction = "Gunluk destek +$bonus",
            routineReaction = "Gun $nextStreak odulu geldi",
            routineReactionUntilMs = now + 2_600,
            lastOpenDayStamp = today,
            lastGrantDayStamp = today,
            dailyStreak = nextStreak,
            inventory = inventory
        )
    }

    /**
     * Example: last care 10 hours ago, careStreak 5 and a "needs_care" state give streak 6, and 2
     * + 2 + 6 / 3 = 6 coins. A `lastCareAtMs` of 0 always starts the streak at 1.
     */
    private fun careReward(state: TamagochiState, baseCoins: Int, now: Long): CareReward {
        // The care streak continues only if the previous care was within 36 hours.
        val isFreshStreak = state.lastCareAtMs > 0L && now - state.lastCareAtMs <= 36 * 60 * 60 * 1000L
        val streak = (if (isFreshStreak) state.careStreak + 1 else 1).coerceAtMost(99)
        val needBonus = when (needState(state)) {
            "critical" -> 4
            "needs_care" -> 2
            "excellent" -> 1
            else -> 0
        }
        // This bonus stops growing at streak 36, since 36 / 3 = 12.
        val streakBonus = (streak / 3).coerceAtMost(12)
        return CareReward(baseCoins + needBonus + streakBonus, streak)
    }

    /**
     * Items are added for each divisor the streak is a multiple of. Example: streak 15 adds an
     * apple and a pear; streak 30 adds an apple, a pear and a favorite.
     */
    private fun rewardInventory(inventory: Map<String, Int>, streak: Int): Map<String, Int> {
        val next = inventory.toMutableMap()
        if (streak > 0 && streak % 3 == 0) next["apple"] = (next["apple"] ?: 0) + 1
        if (streak > 0 && streak % 5 == 0) next["pear"] = (next["pear"] ?: 0) + 1
        if (streak > 0 && streak % 7 == 0) next["salad"] = (next["salad"] ?: 0) + 1
        if (streak > 0 && streak % 10 == 0) next["favorite"] = (next["favorite"] ?: 0) + 1
        return next
    }

    /**
     * The life check comes first, so a pet that is not alive and asleep gets the treatment hint.
     */
    private fun blockedForSleepOrLife(current: TamagochiState, now: Long): Boolean = when {
        !current.isAlive -> {
            tell("Once tedavi et.")
            true
        }
        isSleeping(current, now) -> {
            tell("Uyuyor; ESP32 ekraninda da uyku modu gorunur.")
            true
        }
        else -> false
    }

    /**
     * Reads the live cooldown map. A missing key counts as 0, which leaves a negative remainder
     * and lets the action go ahead.
     */
    private fun rejectCooldown(key: String, now: Long): Boolean {
        val remaining = (_state.value.cooldowns[key] ?: 0L) - now
        if (remaining <= 0L) return false
        tell("Cooldown: ${formatRemaining(remaining)}")
        return true
    }

    /**
     * Puts the message in both `lastAction` and the reaction for 2.4 seconds. It does not save by
     * itself.
     */
    private fun tell(message: String) {
        val now = System.currentTimeMillis()
        _state.update {
            it.copy(
                lastAction = message,
                routineReaction = message,
                routineReactionUntilMs = now + 2_400
            )
        }
    }

    /**
     * Raises at most one level per call, even if the XP would cover more. Example: level 2 with
     * 130 XP needs 100, so the pet reaches level 3 with 30 XP, and 30 is below the next threshold
     * of 150. The mood is recomputed either way.
     */
    private fun checkLevelUp() {
        val current = _state.value
        val xpRequired = current.level * 50
        if (current.experiencePoints >= xpRequired) {
            _state.update {
                it.copy(
                    friendship = (it.friendship + 1).coerceAtMost(100),
                    level = it.level + 1,
                    experiencePoints = it.experiencePoints - xpRequired,
                    lastAction = "Seviye atladi",
                    lastEvent = "levelup",
                    eventSeq = it.eventSeq + 1
                )
            }
            emitUiEvent("levelup")
            pushMemory("Seviye yukseldi", "LV")
        }
        _state.update { it.copy(mood = deriveMood(it)) }
    }

    /**
     * A null or unknown route maps to NONE, which makes applyRoutineArrival do nothing.
     * "custom_timer" is matched as a plain string.
     */
    private fun routeToContext(route: String?): TamagochiRoutineContext = when (route) {
        Screen.MuzikEkrani.route -> TamagochiRoutineContext.MUSIC
        Screen.WeatherSettings.route -> TamagochiRoutineContext.WEATHER
        Screen.ClockSettings.route,
        Screen.CustomClockStudio.route,
        Screen.Alarms.route -> TamagochiRoutineContext.CLOCK
        Screen.GifStudio.route,
        Screen.GifCatalog.route,
        Screen.Slideshow.route,
        Screen.ImageUpload.route,
        Screen.Stickers.route -> TamagochiRoutineContext.GIF
        Screen.BildirimAyarlari.route -> TamagochiRoutineContext.NOTIFICATION
        "custom_timer" -> TamagochiRoutineContext.POMODORO
        Screen.RemoteControl.route,
        Screen.ScreenMarket.route,
        Screen.DeviceLogs.route -> TamagochiRoutineContext.STATUS
        else -> TamagochiRoutineContext.NONE
    }

    /**
     * Moods without a fixed line, such as CALM, MUSIC, WEATHER, SURPRISED or BORED, use
     * `fallback`.
     */
    private fun reactionByMood(fallback: String, excited: String, sleepy: String): String =
        when (deriveMood(_state.value)) {
            TamagochiMood.HAPPY,
            TamagochiMood.EXCITED,
            TamagochiMood.PROUD -> excited
            TamagochiMood.SLEEPING,
            TamagochiMood.SLEEPY -> sleepy
            TamagochiMood.SICK -> "Iyi hissetmiyor"
            TamagochiMood.ANGRY -> "Biraz huysuz"
            TamagochiMood.SAD -> "Biraz kirildi"
            TamagochiMood.CURIOUS -> "Dikkat kesildi"
            TamagochiMood.SHY -> "Mahcup oldu"
            else -> fallback
        }

    /**
     * Keeps only the 14 newest entries, dropping the oldest first.
     */
    private fun pushMemory(text: String, mark: String) {
        _state.update {
            it.copy(memories = (it.memories + TamagochiMemory(text, mark)).takeLast(14))
        }
    }

    /**
     * Each call launches its own coroutine, which reads `_state.value` when it reaches the
     * snapshot line. If the plugin is inactive, it sets a notice and returns without saving.
     * `pluginInstalled` stays false, so the next call checks again. A failing plugin query ends in
     * the catch block.
     */
    private fun persistState() {
        viewModelScope.launch {
            try {
                // Settings are only written once the plugin is known to be active on the device.
                if (!pluginInstalled) {
                    val active = repository.getScreenPlugins().plugins
                        .any { it.id == "tamagochi" && it.isActive }
                    if (!active) {
                        _state.update {
                            it.copy(notice = "Plugin henuz aktif degil. Once Tamagochi pluginini etkinlestirin.")
                        }
                        return@launch
                    }
                    pluginInstalled = true
                }

                val s = _state.value
                val mood = deriveMood(s)
                // The keys match those read in loadFromEsp. `karakter_id`, `sleep_until_epoch`,
                // `sleeping`, `mood`, `need_state` and `emoji` are written but not read back
                // there.
                val settings = buildMap {
                    put("name", s.petName)
                    put("karakter_id", "0")
                    put("hunger", s.hunger.toString())
                    put("cleanliness", s.cleanliness.toString())
                    put("happiness", s.happiness.toString())
                    put("energy", s.energy.toString())
                    put("health", s.health.toString())
                    put("friendship", s.friendship.toString())
                    put("coins", s.coins.toString())
                    put("level", s.level.toString())
                    put("xp", s.experiencePoints.toString())
                    put("age", s.age.toString())
                    put("primary_color_hex", s.primaryColorHex)
                    put("accent_color_hex", s.accentColorHex)
                    put("bubble_color_hex", s.bubbleColorHex)
                    put("last_food_key", s.lastFoodKey)
                    put("same_food_streak", s.sameFoodStreak.toString())
                    put("last_tick_at_ms", s.lastTickAtMs.toString())
                    put("last_day_stamp", s.lastDayStamp.toString())
                    put("last_open_day_stamp", s.lastOpenDayStamp.toString())
                    put("last_grant_day_stamp", s.lastGrantDayStamp.toString())
                    put("daily_streak", s.dailyStreak.toString())
                    put("care_streak", s.careStreak.toString())
                    put("last_care_at_ms", s.lastCareAtMs.toString())
                    put("sleep_until_ms", s.sleepUntilMs.toString())
                    // This is the same deadline in whole seconds; for example, 1_700_000_000_000
                    // ms becomes 1_700_000_000.
                    put("sleep_until_epoch", (s.sleepUntilMs / 1000L).toString())
                    put("sleeping", if (isSleeping(s)) "1" else "0")
                    put("home_comfort", s.homeComfort.toString())
                    put("inventory", encodeCounts(s.inventory))
                    // Sorting keeps the saved string the same for the same set of items, whatever
                    // their order.
                    put("owned_market_items", s.ownedMarketItems.sorted().joinToString(","))
                    put("cooldowns", encodeLongMap(s.cooldowns))
                    put("daily_feed_count", s.dailyFeedCount.toString())
                    put("daily_play_count", s.dailyPlayCount.toString())
                    put("daily_bath_count", s.dailyBathCount.toString())
                    put("daily_sleep_count", s.dailySleepCount.toString())
                    put("daily_treat_count", s.dailyTreatCount.toString())
                    put("daily_routine_count", s.dailyRoutineCount.toString())
                    put("daily_market_count", s.dailyMarketCount.toString())
                    put("mood", mood.espKey)
                    put("need_state", needState(s))
                    put("last_action", s.lastAction)
                    put("last_event", s.lastEvent)
                    put("action_seq", s.eventSeq.toString())
                    put("emoji", "robot")
                }

                repository.savePluginSettings("tamagochi", settings)
                // `isSaving` is raised after the repository call returns and cleared 700 ms later.
                // A successful save also clears any earlier notice.
                _state.update { it.copy(isSaving = true, notice = null) }
                delay(700)
                _state.update { it.copy(isSaving = false) }
            } catch (err: Exception) {
                // The exception message is shown as the notice, and the state itself is left as it
                // was.
                _state.update { it.copy(notice = "Kaydedilemedi: ${err.message}") }
            }
        }
    }
}
