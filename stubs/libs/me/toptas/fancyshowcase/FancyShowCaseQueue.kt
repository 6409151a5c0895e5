// Stand-in for FancyShowCaseView's FancyShowCaseQueue, which no registry serves: shows the added
// steps one after another, each once the previous one has been removed.
package me.toptas.fancyshowcase

import java.util.LinkedList

class FancyShowCaseQueue {

    private val queue = LinkedList<FancyShowCaseView>()

    fun add(showCaseView: FancyShowCaseView): FancyShowCaseQueue {
        queue.add(showCaseView)
        return this
    }

    fun show() {
        val next = queue.poll() ?: return
        next.onRemoved = { show() }
        next.show()
    }
}
