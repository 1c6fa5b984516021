/*
 * Computes a route between two stations off the main thread and replies through a Messenger.
 * createIntent packs the request code, both station codes and a Messenger for the caller's
 * Handler. onHandleIntent rebuilds the station graph from StationDatabase and EdgeBuilder, maps
 * the stations to graph nodes, asks RouteFinder for a path and sends it back as a list of
 * NodeInfo. Only requests whose code equals RouteActivity.QUERY_REQUEST_CODE are answered, and
 * getRequestCode lets the receiving Handler read the code back from the reply.
 */
package com.mivalix.trainsity.singapore.common

import android.app.Activity
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.mivalix.trainsity.singapore.view.RouteActivity
import database.EdgeBuilder
import database.StationDatabase
import graph.GraphData
import graph.Node
import logging.Logger
import parcel.NodeInfo
import routing.RouteFinder

/**
 * Service that finds a route between two stations in the station graph.
 */
class QueryGraphService : IntentService(TAG) {

    companion object QueryGraphServiceCompanion {
        private val TAG = QueryGraphService::class.java.simpleName
        private val MESSENGER_KEY = "MESSENGER"

        private val REQUEST_CODE_KEY = "REQUEST_CODE"

        private val FROM_NODE_CODE_KEY = "KEY_FROM_NODE_CODE"

        private val TO_NODE_CODE_KEY = "KEY_TO_NODE_CODE"

        /**
         * Builds an Intent.
         * @param context context this is to be called from
         * @param requestCode to be sent in the request so the result handler can identify itself
         * @param queryHandler handler that is used to retrieve the response
         */
        fun createIntent(context: Context, requestCode: Int, fromStationCode: String, toStationCode: String, queryHandler: Handler): Intent =
                Intent(context.applicationContext, QueryGraphService::class.java)
                        .putExtra(REQUEST_CODE_KEY, requestCode)
                        .putExtra(FROM_NODE_CODE_KEY, fromStationCode)
                        .putExtra(TO_NODE_CODE_KEY, toStationCode)
                        .putExtra(MESSENGER_KEY, Messenger(queryHandler))

        /**
         * Returns the first node whose id equals the decimal text of code, ignoring case, or null
         * if none does; for example, code 12 matches a node with id "12".
         */
        private fun findNodeByCode(nodes: List<Node>, code: Int): Node? {
            nodes.forEach { node ->
                if (node.id.compareTo(code.toString(), ignoreCase = true) == 0) {
                    return node
                }
            }
            return null
        }

        /**
         * Reads the request code that buildResultMessage stored in the reply bundle, so a Handler
         * can tell which request a message answers.
         */
        fun getRequestCode(message: Message): Int {
            return message.data.getInt(REQUEST_CODE_KEY)
        }
    }

    /**
     * Builds the result message.
     */
    private fun buildResultMessage(requestCode: Int, route: ArrayList<NodeInfo>): Message {
        val message = Message.obtain()
        val bundle = Bundle()
        bundle.putParcelableArrayList(RouteActivity.ROUTE_LIST_KEY, route)
        bundle.putInt(REQUEST_CODE_KEY, requestCode)
        // An empty list, which is what onHandleIntent sends when no route is found, is reported as
        // RESULT_CANCELED.
        message.arg1 = if (route.size > 0) Activity.RESULT_OK else Activity.RESULT_CANCELED
        message.data = bundle
        return message
    }

    /**
     * Sends the result to the messenger.
     */
    private fun sendResult(messenger: Messenger, requestCode: Int, route: ArrayList<NodeInfo>) {
        val message = buildResultMessage(requestCode, route)
        try {
            messenger.send(message)
        } catch (exception: RemoteException) {
            if (Logger.isDebugEnabled()) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * Handles the intent if it has the correct request code.
     */
    override fun onHandleIntent(intent: Intent?) {
        val requestCode = intent!!.getIntExtra(REQUEST_CODE_KEY, 0)
        val extras = intent.extras
        val messenger = extras!!.get(MESSENGER_KEY) as Messenger
        try {
            if (requestCode == RouteActivity.QUERY_REQUEST_CODE) {
                    val fromNodeCode = intent.getStringExtra(FROM_NODE_CODE_KEY)
                    val toNodeCode = intent.getStringExtra(TO_NODE_CODE_KEY)
                    // Stations are looked up by the string codes from the intent; a missing
                    // station makes the !! below throw, which the outer catch swallows without
                    // sending any reply.
                    val stationDatabase = StationDatabase(applicationContext)
                    val fromStation = stationDatabase.findStation(fromNodeCode.toString())
                    val toStation = stationDatabase.findStation(toNodeCode.toString())
                    val edgeBuilder = EdgeBuilder(applicationContext)
                    val nodes = stationDatabase.getNodes()
                    // Nodes and edges are rebuilt from the database for each request, so no graph
                    // is kept between intents.
                    val edges = edgeBuilder.buildEdges(nodes)
                    val graphData = GraphData(nodes, edges)
                    val routeFinder = RouteFinder(graphData)
                    val startNode = findNodeByCode(nodes, fromStation!!.code)
                    val endNode = findNodeByCode(nodes, toStation!!.code)
                    // setStart is called before findRoute, which is given only the end node.
                    routeFinder.setStart(startNode)
                    val route = routeFinder.findRoute(endNode)
                    var result = ArrayList<NodeInfo>()
                    // A null route leaves result empty; otherwise each node becomes a NodeInfo
                    // carrying just its id and name.
                    if (route != null) {
                        result = ArrayList(route.size)
                        route.mapTo(result) { v -> NodeInfo(v.id, v.name) }
                    }
                    sendResult(messenger, requestCode, result)
                }
            } catch (exception: Exception) {
                if(Logger.isDebugEnabled()) {
                    exception.printStackTrace()
                }
            }
        }
    }
