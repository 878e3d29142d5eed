/*
 * Sign-in screen: its button asks the shared MainViewModel for the user, and an observer on
 * userInfo removes this fragment from its parent's fragment manager once a non-null user arrives.
 */
package com.fenmevan.frigatecctv.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.fenmevan.frigatecctv.MainViewModel
import com.fenmevan.frigatecctv.databinding.FragmentLoginBinding

/**
 * Sign-in screen shown while no user is signed in. It gives way once the activity's userInfo
 * brings a user, so the camera screen that MainActivity adds is what shows.
 */
class loginFragment : Fragment() {

    /**
     * Scoped to the hosting activity, so it is the same instance MainActivity and the other
     * fragments observe.
     */
    private val mainViewModel: MainViewModel by activityViewModels()

    companion object {
        @JvmStatic
        fun newInstance() = loginFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentLoginBinding.inflate(inflater)
        binding.signInButton.setOnClickListener {
            // The result comes back only through userInfo, not from this call.
            mainViewModel.getUser()
        }
        // Tied to the view's lifecycle, so the observer stops when the view is destroyed; LiveData
        // hands over its current value on attach, so a user already known removes the screen at
        // once.
        mainViewModel.userInfo.observe(viewLifecycleOwner) { user ->
            if (user != null) {
                // commit is asynchronous, so the removal happens on a later main-looper pass; a
                // null user leaves the screen in place.
                parentFragmentManager.beginTransaction().remove(this).commit()
            }
        }
        return binding.root
    }
}
