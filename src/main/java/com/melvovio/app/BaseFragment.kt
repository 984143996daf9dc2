/*
 * Abstract fragment with no members of its own; subclasses behave as plain Fragments.
 */
package com.melvovio.app

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment()
