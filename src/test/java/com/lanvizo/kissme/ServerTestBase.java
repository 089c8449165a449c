package com.lanvizo.kissme;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briveto.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.lanvizo.kissme.model.KidsApplication;

import java.util.concurrent.Callable;

import kidsme.server.KidsMeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 每个测试启动一个新的服务器替身（8090 端口，数据重新初始化） */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected KidsMeServer server;

	/** 服务器提供的版本号，1 与应用的 versionCode 相同 */
	protected int serverVersion() {
		return 1;
	}

	@Before
	public void startServer() throws Exception {
		server = KidsMeServer.start(8090, serverVersion());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static KidsApplication app() {
		return (KidsApplication) RuntimeEnvironment.getApplication();
	}

	/** 以种子用户登录，如 LoginActivity 保存的那样 */
	protected static void loginAs(String id, String isClient, String credit, String name) {
		KidsApplication app = app();
		app.loginData = id;
		app.is_client = isClient;
		app.credit = credit;
		app.name = name;
		// The same four values are written under the same keys to the KidsMe preferences, so code
		// reading either the fields or the preferences sees the user.
		FDSharedPreferencesUtil.getEditor(app, "KidsMe").putString("loginData", id).putString("is_client", isClient)
				.putString("credit", credit).putString("name", name).commit();
	}

	/** 等后台线程完成并执行主线程消息，直到条件成立 */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 500 rounds of idle plus a 20 ms sleep give about the 10 s named in the error. The
		// condition is checked right after each idle, so messages posted from background threads
		// are handled first.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("条件未在 10 秒内成立");
	}
}
