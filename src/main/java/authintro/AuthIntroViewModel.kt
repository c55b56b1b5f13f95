/*
 * Turns the intro screen's two entry clicks into one stream of navigation events. The events go
 * through a Channel, so each one reaches a single collector. An event waits while the screen is
 * not collecting instead of being lost.
 */
package authintro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.account.AccountRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Intro screen: "I already have an account" and the "Log in" link both send the user on to the
 * login screen.
 */
class AuthIntroViewModel(private val accountRepository: AccountRepository) : ViewModel() {

    private val goNextEvents = Channel<Unit>()
    val goNext = goNextEvents.receiveAsFlow()

    fun onAlreadyHaveAccountClicked() {
        viewModelScope.launch { goNextEvents.send(Unit) }
    }

    fun onLogInClicked() {
        viewModelScope.launch { goNextEvents.send(Unit) }
    }
}
