// The popup box of the pages (#imPopup, styled by TabToolbox.writeIMpopup); no page here opens it.
