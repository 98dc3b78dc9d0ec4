/*
 * The page's reader, a jQuery plugin. $.xmlReader.show(file, mode) reads the XML file (relative to
 * the page's base URL) and renders it into #document: "tree" shows the element tree with names,
 * attributes and text, "text" only the text. $.xmlReader.search(query) marks every match.
 * Errors go to the app through Android.showError.
 */
(function ($) {

    function showError(message) {
        if (window.Android) {
            window.Android.showError(message);
        }
    }

    // The text and CDATA nodes under node, in document order.
    function textNodes(node, found) {
        if (node.nodeType === 3 || node.nodeType === 4) {
            found.push(node);
        }
        $.each(node.childNodes, function (i, child) {
            textNodes(child, found);
        });
        return found;
    }

    function renderTree(node) {
        if (node.nodeType !== 1) {
            var text = node.nodeType === 3 || node.nodeType === 4 ? $.trim(node.nodeValue) : '';
            return text ? $('<div class="text"/>').text(text) : null;
        }
        var start = $('<span class="tag"/>').text('<' + node.nodeName);
        $.each(node.attributes, function (i, attribute) {
            start.append(' ', $('<span class="attribute-name"/>').text(attribute.name), '="',
                $('<span class="attribute-value"/>').text(attribute.value), '"');
        });
        var element = $('<div class="element"/>').append(start);
        if (!node.childNodes.length) {
            start.append('/>');
            return element;
        }
        start.append('>');
        var children = $('<div class="children"/>');
        $.each(node.childNodes, function (i, child) {
            children.append(renderTree(child));
        });
        return element.append(children, $('<span class="tag"/>').text('</' + node.nodeName + '>'));
    }

    function renderText(root) {
        return $.map(textNodes(root, []), function (node) {
            var text = $.trim(node.nodeValue);
            return text ? $('<p class="text"/>').text(text)[0] : null;
        });
    }

    $.xmlReader = {
        show: function (file, mode) {
            $.ajax({ url: file, dataType: 'text' }).done(function (data) {
                var root;
                try {
                    root = $.parseXML(data).documentElement;
                } catch (e) {
                    showError('The document is not well-formed XML.');
                    return;
                }
                $('#document').empty().append(mode === 'text' ? renderText(root) : renderTree(root));
            }).fail(function () {
                showError('The document could not be read.');
            });
        },

        search: function (query) {
            var page = $('#document');
            page.find('mark.match').each(function () {
                this.parentNode.replaceChild(this.firstChild, this);
            });
            page[0].normalize();
            if (!query) {
                return;
            }
            var wanted = query.toLowerCase();
            $.each(textNodes(page[0], []), function (i, node) {
                var at;
                while ((at = node.nodeValue.toLowerCase().indexOf(wanted)) >= 0) {
                    var match = node.splitText(at);
                    node = match.splitText(wanted.length);
                    $(match).wrap('<mark class="match"/>');
                }
            });
            var first = page.find('mark.match')[0];
            if (first) {
                first.scrollIntoView();
            }
        }
    };
})(jQuery);
