package com.mivalix.trainsity.singapore.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.map.RouteStation

/**
 * A fragment representing a list of Items.
 *
 * Activities containing this fragment MUST implement the [DirectionListFragment.Callbacks] interface.
 *
 */
class DirectionListFragment : Fragment() {
    private var mColumnCount = 1
    private var mRecyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A missing argument reads as 0, which gives the single column list below.
            mColumnCount = requireArguments().getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_direction_list, container, false)

        // Set the adapter
        if (view is RecyclerView) {
            // The layout root must be a RecyclerView. Otherwise mRecyclerView stays null and
            // setAdapter throws.
            val context = view.getContext()
            mRecyclerView = view
            if (mColumnCount <= 1) {
                mRecyclerView!!.layoutManager = LinearLayoutManager(context)
            } else {
                mRecyclerView!!.layoutManager = GridLayoutManager(context, mColumnCount)
            }
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the first attached instance registers the hosting activity as listener.
        if (context is Callbacks && context is AppCompatActivity && mInstanceCount == 0) {
            mListener = context
            mInstanceCount++
        } else {
            throw RuntimeException(
                requireContext().toString()
                        + " must implement DirectionListFragment Callbacks"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The count drops on detach so a later attach is accepted again.
        mInstanceCount--
    }

    override fun onDestroy() {
        super.onDestroy()
        mListener = null
    }

    /**
     * Must be called after onCreateView. When a listener is set, the adapter must be a
     * RouteRecyclerViewAdapter or the cast throws.
     */
    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        mRecyclerView!!.adapter = adapter
        if (mListener != null) {
            (adapter as RouteRecyclerViewAdapter).setListener(mListener!!)
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     *
     */
    interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        fun onRecyclerItemClick(item: RouteStation, sender: View)
    }

    companion object {
        private const val ARG_COLUMN_COUNT = "column-count"
        private const val TAG = "DirectionListFragment"

        private var mListener: Callbacks? = null

        private var mInstanceCount = 0
        /**
         * Creates a new fragment when none is attached. Otherwise it returns the attached one from
         * the listener's fragment manager, or null if the listener is already cleared.
         */
        fun getInstance(): DirectionListFragment? {
            return if (mInstanceCount == 0) {
                DirectionListFragment()
            } else if (mListener != null) {
                val fm: FragmentManager? =
                    (mListener as AppCompatActivity?)?.supportFragmentManager
                fm?.findFragmentById(R.id.routeListView) as DirectionListFragment?
            } else {
                null
            }
        }
    }
}
