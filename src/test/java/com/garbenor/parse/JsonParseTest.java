package com.garbenor.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.garbenor.api.TVProgram;

@RunWith(RobolectricTestRunner.class)
public class JsonParseTest {

	private static String program(int nId, String strStart, String strEnd) {
		return "{\"id\":" + nId + ",\"name\":\"CCTV5 A vs B\",\"roomname\":\"r\",\"starttime\":\"" + strStart
				+ "\",\"endtime\":\"" + strEnd + "\",\"tvstation\":\"CCTV5\",\"tvtypeid\":\"\",\"tvcolumnid\":2,"
				+ "\"roomtype\":0,\"msgcount\":7,\"imgurl\":\"\"}";
	}

	@Test
	public void programsTakeTheirPlayStateFromServerTime() {
		String strAnswer = "{\"servertime\":\"20261215120230\",\"count\":2,\"tvprogram\":["
				+ program(11, "20261215120000", "20261215140000") + ","
				+ program(12, "20261215100000", "20261215110000") + "]}";
		List<TVProgram> list = new ArrayList<TVProgram>();
		JsonParse.parseTVPrograms(strAnswer, list);

		assertEquals(2, list.size());
		TVProgram playing = list.get(0);
		assertEquals(TVProgram.PLAYSTATE_STARTING, playing.getPlayState());
		assertEquals(0, playing.getTVTypeId());
		assertEquals(2, playing.getTVColumnId());
		assertTrue(playing.getPlayedTimeShow().startsWith("已开始2分钟"));
		assertEquals("7条发言   ", playing.getMessageCountShow());
		assertEquals(TVProgram.PLAYSTATE_END, list.get(1).getPlayState());
	}

	@Test
	public void aBadProgramDropsItAndTheRest() {
		String strAnswer = "{\"servertime\":\"20261215120230\",\"count\":3,\"tvprogram\":["
				+ program(11, "20261215120000", "20261215140000") + ",{\"id\":12},"
				+ program(13, "20261215100000", "20261215110000") + "]}";
		List<TVProgram> list = new ArrayList<TVProgram>();
		JsonParse.parseTVPrograms(strAnswer, list);
		assertEquals(1, list.size());
		assertEquals(11, list.get(0).getId());
	}

	@Test
	public void successAndUrlAnswers() {
		assertTrue(JsonParse.success("{\"ok\":\"true\"}"));
		assertFalse(JsonParse.success("{\"ok\":\"false\",\"errorid\":1}"));
		assertFalse(JsonParse.success("not json"));
		assertEquals("http://f.example/v/1", JsonParse.parseUrl("{\"url\":\"http://f.example/v/1\"}"));
	}
}
