// Stand-in for the IDE's XML PSI (host program): a tag over a DOM element of the JDK.
package com.intellij.psi.xml

import org.w3c.dom.Element

class XmlTag(val element: Element) {
    val localName: String get() = element.localName ?: element.tagName
    val parent: XmlTag get() = XmlTag(element.parentNode as Element)
    val subTags: List<XmlTag>
        get() = (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>().map(::XmlTag)

    fun findSubTags(name: String): List<XmlTag> = subTags.filter { it.localName == name }

    fun getAttributeValue(name: String): String? = element.getAttributeNode(name)?.value

    fun copy() = XmlTag(element.cloneNode(true) as Element)

    fun delete() {
        element.parentNode.removeChild(element)
    }

    /**
     * Returns nothing, unlike the IDE, which returns the added element; a null anchor puts it
     * first, as there.
     */
    fun addAfter(tag: XmlTag, anchor: XmlTag?) {
        element.insertBefore(tag.element, if (anchor == null) element.firstChild else anchor.element.nextSibling)
    }

    fun addBefore(tag: XmlTag, anchor: XmlTag) {
        element.insertBefore(tag.element, anchor.element)
    }

    fun addSubTag(tag: XmlTag, first: Boolean) {
        element.insertBefore(tag.element, if (first) element.firstChild else null)
    }
}
