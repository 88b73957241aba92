package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.cyvolio.share.stub.CloudStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signed-in user's cloud task list, its tabs and hints, and the actions on tasks. */
@RunWith(RobolectricTestRunner.class)
public class CloudListTest {
	static final long DEMO = 10001;
	private LixianFragment list;

	@Before
	public void setUp() throws Exception {
		Harness.app();
		DownloadFragment.isMultiSelectMode = false;
		clear();
		add("movie.mp4", 8);
		add("notes.txt", 8);
		add("old.avi", 32);
		add("gone.zip", 64);
		list = ((XlShareActivity) Harness.signIn("demo@example.com", "demo1234")).mMyFileLiXianFragment;
		// The live tasks, then the expired one the engine appends.
		assertTrue(title(), Harness.waitUntil(() -> title().equals("全部任务(3)"), 10000));
	}

	@After
	public void tearDown() {
		clear();
	}

	static void clear() {
		for (CloudStore.CloudTask t : CloudStore.tasks(DEMO)) {
			CloudStore.remove(DEMO, t.id);
		}
	}

	static CloudStore.CloudTask add(String name, int state) {
		CloudStore.CloudTask t = CloudStore.add(DEMO, CloudStore.file(name, "http://web.example/" + name, name.getBytes()));
		t.state = state;
		return t;
	}

	private String title() {
		return list.neighborNameView.getText().toString();
	}

	private void tab(String name, String title) {
		list.rootView.findViewById(R.id.titleRelativeLayout1).performClick();
		Screen.tap(name);
		assertTrue(title(), Harness.waitUntil(() -> title().equals(title), 5000));
	}

	@Test
	public void listRefreshTabsAndHints() {
		// The guide shows once the tab has the focus (the host gives it), step by step.
		list.hostActivity.onWindowFocusChanged(true);
		assertTrue(Harness.waitUntil(() -> Screen.window("长按任务可以多选") != null, 3000));
		Screen.tap("下一步");
		assertNotNull(Screen.window("添加"));
		// A second refresh gets the task added since.
		add("more.txt", 8);
		list.onRefreshMenuItem();
		assertTrue(title(), Harness.waitUntil(() -> title().equals("全部任务(4)"), 5000));
		// The first tap on a task explains multi-select instead of opening it.
		Screen.tap("notes.txt");
		assertNotNull(Screen.window("你知道怎么做吗？"));

		tab("已下载", "已下载(3)");
		tab("已过期", "已过期(1)");
		tab("已删除", "已删除(1)");
		tab("全部任务", "全部任务(4)");
		// With nothing in the cloud the empty hint shows.
		clear();
		list.onRefreshMenuItem();
		assertTrue(title(), Harness.waitUntil(() -> title().equals("全部任务(0)"), 5000));
		assertTrue(list.rootView.findViewById(R.id.lx_nofile_toast_shake).isShown());
	}

	private void action(String name) {
		Screen.row(list.listView, name).findViewById(R.id.download_image).performClick();
	}

	@Test
	public void taskActions() {
		// The first use of a task's button explains sending tasks to a device; then it opens the menu.
		action("notes.txt");
		action("notes.txt");
		Screen.tap("查看详情");
		assertNotNull(Screen.window("文件详情"));
		action("notes.txt");
		Screen.tap("续期");
		assertTrue(Harness.waitUntil(() -> "续期成功，剩余天数:60".equals(Harness.toast()), 5000));

		// An expired task offers to download it again: a new task replaces it.
		Screen.tap("old.avi");
		Screen.tap("old.avi");
		Screen.tap("重新下载");
		assertTrue(Harness.waitUntil(() -> CloudStore.tasks(DEMO).size() == 4
				&& "old.avi".equals(CloudStore.tasks(DEMO).get(3).name) && title().equals("全部任务(3)"), 5000));
		assertEquals(8, CloudStore.tasks(DEMO).get(3).state);

		action("movie.mp4");
		Screen.tap("删除");
		Screen.tap("确定");
		assertTrue(Harness.waitUntil(() -> title().equals("全部任务(2)"), 5000));
		assertEquals(64, CloudStore.find(DEMO, CloudStore.tasks(DEMO).get(0).id).state);

		// Several at once, chosen in multi-select.
		View first = Screen.row(list.listView, "notes.txt");
		list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, first, list.listView.getPositionForView(first), 0);
		Screen.tap("old.avi");
		Screen.tap("删除");
		Screen.tap("确定");
		assertTrue(Harness.waitUntil(() -> title().equals("全部任务(0)"), 5000));
		assertEquals("删除离线任务成功,共删除:2个任务", Harness.toast());
	}
}
