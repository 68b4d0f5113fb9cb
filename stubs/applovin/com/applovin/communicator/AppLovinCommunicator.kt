/*
 * Stand-in for the AppLovin ad SDK's communicator, which an ad service ships and which can't be had
 * here. It holds only what Falcon calls, plus publish, the ad SDK's side, which hands a message to
 * the subscribers of its topic.
 */
package com.applovin.communicator

import android.content.Context
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

interface AppLovinCommunicatorSubscriber {
    fun onMessageReceived(message: AppLovinCommunicatorMessage?)
    fun getCommunicatorId(): String
}

class AppLovinCommunicatorMessage(val messageData: Bundle, val topic: String)

class AppLovinCommunicator private constructor() {

    private val subscribers = ConcurrentHashMap<String, MutableSet<AppLovinCommunicatorSubscriber>>()

    fun subscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        subscribers.getOrPut(topic) { CopyOnWriteArraySet() }.add(subscriber)
    }

    fun unsubscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        subscribers[topic]?.remove(subscriber)
    }

    fun publish(message: AppLovinCommunicatorMessage) {
        subscribers[message.topic]?.forEach { it.onMessageReceived(message) }
    }

    companion object {
        private val instance = AppLovinCommunicator()

        @JvmStatic
        fun getInstance(context: Context): AppLovinCommunicator = instance
    }
}
