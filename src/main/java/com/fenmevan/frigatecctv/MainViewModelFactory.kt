/*
 * Gives ViewModelProvider a way to build MainViewModel around the repository passed in, and create
 * hands back that view model whatever class it is asked for.
 */
package com.fenmevan.frigatecctv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenmevan.frigatecctv.repository.Repository

/**
 * Makes the MainViewModel, which needs the repository and so has no no-arg constructor.
 */
class MainViewModelFactory(private val repository: Repository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return MainViewModel(repository) as T
    }
}
