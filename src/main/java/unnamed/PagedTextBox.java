package unnamed;

import javax.microedition.lcdui.TextBox;

import multime.MultiME;

/**
 * Edits one page of a longer text at a time. The full text lives in text, and the platform TextBox
 * only ever holds the slice for currentPage.
 */
public class PagedTextBox extends TextBox {
	public static String clipboard;
    private StringBuffer text;
    private int maxChars;
	public int charsPerPage;
    public int pageCount = 1;
    public int currentPage = 1;
	private int selectionStart;
	private int selectionEnd;
	private static boolean selecting;

    static {
        MultiME.classLoaded("ey");
        clipboard = "";
    }

    public PagedTextBox(String caption, String initial, int maxLen, int pageSize, int flags) {
        // The box starts empty and is filled by setString, so the initial text goes through the
        // paging logic and is never placed in the box whole.
        super(caption, "", maxLen, flags);
        setMaxSize(maxLen);
        this.charsPerPage = pageSize;
        setString(initial);
    }

    public void setString(String text) {
        this.text = new StringBuffer(text);
        loadPageView();
    }

    public String getString() {
        // The visible page may hold unsaved edits, so it is merged back before the full text is
        // returned.
        commitPage();
		return text.toString();
    }

    /**
     * Does not merge the visible page first, so edits on the current page are left out.
     */
    public final String getFullText() {
        return this.text.toString();
    }

    public int setMaxSize(int size) {
		maxChars = super.setMaxSize(size);
		return maxChars;
	}

    public int getMaxSize() {
        return maxChars;
    }

	public static boolean isSelecting() {
		return selecting;
	}

    public final void nextPage() {
        commitPage();
        updatePageCount();
        // Text typed on a trailing empty page has joined the page before it.
        if (currentPage > pageCount) currentPage = pageCount;
        // Moving past the last page adds a new empty page, which lets the user write beyond the
        // current end.
        if (currentPage == pageCount) pageCount++;
        currentPage++;
        loadPageView();
    }

    public final void previousPage() {
        if (currentPage == 1) return;
        commitPage();
        updatePageCount();
        currentPage--;
        loadPageView();
    }

    public final int updatePageCount() {
        // Integer division plus one, so 0 to charsPerPage-1 chars give 1 page and exactly
        // charsPerPage chars give 2. charsPerPage must not be zero.
        pageCount = (text.length() / charsPerPage) + 1;
        return pageCount;
    }

    // Writes the visible page back into the full text
    private void commitPage() {
        int offset = pageOffset();
		// pageOffset stops at the end of the text, so a trailing empty page inserts its text there.
		int start = Math.min(offset, text.length());
		int end = Math.min(start + charsPerPage, text.length());
        String visible = super.getString();
        // Replaces the old slice with whatever the box now holds, so a page can grow or shrink and
        // later text shifts.
        text.delete(start, end).insert(start, visible);
    }

    // Shows the current page slice of the full text. Text typed on a trailing empty page joins
    // the page before it, so that page is shown.
    private void loadPageView() {
        if (currentPage > pageCount) currentPage = pageCount;
        int offset = pageOffset();
		int start = Math.min(offset, text.length());
		int end = Math.min(start + charsPerPage, text.length());
        super.setString(text.toString().substring(start, end));
    }

    public final void refreshPage() {
        commitPage();
        updatePageCount();
        loadPageView();
    }

	public final void beginSelection() {
		clearSelection();
		// Caret positions are page-relative, so the page offset is added to get an index into the
		// full text.
		selectionStart = getCaretPosition() + pageOffset();
		selecting = true;
	}

	public final void endSelection() {
		selectionEnd = getCaretPosition() + pageOffset();
		selecting = false;
	}

	public final void clearSelection() {
		selectionEnd = 0;
		selectionStart = 0;
		selecting = false;
	}

	public final void copySelection() {
		endSelection();
        commitPage();
		// Min and max make the copy work whether the selection was made forwards or backwards.
		clipboard = text.toString().substring(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
		clearSelection();
	}

    public final void pasteSelection() {
        // The caret is read before commitPage because the insert position is taken from the page
        // as it is shown.
        int at = getCaretPosition() + pageOffset();
        commitPage();
        text.insert(at, clipboard);
        updatePageCount();
        loadPageView();
		clearSelection();
    }

    public final void insertText(String snippet) {
		int at = getCaretPosition() + pageOffset();
        commitPage();
        text.insert(at, snippet);
        updatePageCount();
        loadPageView();
		clearSelection();
	}

    public static void clearClipboard() {
        clipboard = "";
    }

    public static String getClipboard() {
        return clipboard;
    }

    // A trailing empty page starts at the end of the text.
    private int pageOffset() {
        return Math.min((currentPage - 1) * charsPerPage, text.length());
    }

    // Static field initialization and reset methods
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ey");
        clipboard = "";
    }

    public static void staticSuperCleaningRoutine() {
        clipboard = null;
        selecting = false;
    }
}
