/*
 * Handles the ID UI's JSON requests, and each one first checks the level returned by the injected
 * permission object. listIds reads a ConditionDTO from the request body, turns the page number
 * into a row offset and returns a Page built from the DAO's matching rows and total count. skipNum
 * reads a SkipRangeDTO, checks the category and count, and confirms the category exists through
 * the DAO. It then calls readRangeByFixStep with the count when IdUtil returns a JdbcIdGenerate
 * for that category.
 */
package com.cysato.open.id.ui.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cysato.open.id.IdGenerate;
import com.cysato.open.id.IdPO;
import com.cysato.open.id.IdUtil;
import com.cysato.open.id.JdbcIdDao;
import com.cysato.open.id.JdbcIdGenerate;
import com.cysato.open.id.ui.IdUiViewPermission;
import com.cysato.open.id.ui.model.ConditionDTO;
import com.cysato.open.id.ui.model.Page;
import com.cysato.open.id.ui.model.SkipRangeDTO;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cysato.util.Assert;
import org.cysato.util.exception.NoticeException;
import org.cysato.util.io.IOUtils;
import org.cysato.util.json.Json;
import org.cysato.util.web.RequestResourceServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdController {

	private static final Logger log = LoggerFactory.getLogger(IdController.class);

	private JdbcIdDao jdbcIdDao;

	private IdUiViewPermission uiViewPermission;

	private ObjectMapper objectMapper = new ObjectMapper();

	public IdController(JdbcIdDao jdbcDao, IdUiViewPermission uiViewPermission) {
		this.jdbcIdDao = jdbcDao;
		this.uiViewPermission = uiViewPermission;
	}

	/**
	 * Registered under the listIds path through the servlet's Path annotation, and needs select
	 * permission.
	 */
	@RequestResourceServlet.Path("listIds")
	private Page<IdPO> listIds(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!IdUiViewPermission.PermTypeEnum.hasSelectPerm(uiViewPermission.getPerm())) throw new NoticeException("没有查询权限");

		ConditionDTO conditionDTO = null;
		try (InputStream in = request.getInputStream()) {
			String text = IOUtils.toString(in);
			conditionDTO = objectMapper.readValue(text, ConditionDTO.class);
		}
		// Converts the 1-based page number to a row offset: pageNum 3 with pageSize 10 gives
		// pageStart 20.
		conditionDTO.setPageStart((conditionDTO.getPageNum() - 1) * conditionDTO.getPageSize());
		List<IdPO> idPOS = jdbcIdDao.listByCondition(conditionDTO);
		long count = jdbcIdDao.countByCondition(conditionDTO);
		// The long count is narrowed to int for the Page total.
		return new Page<>(idPOS, (int) count, conditionDTO.getPageSize());
	}

	@RequestResourceServlet.Path("skipNum")
	private Object skipNum(HttpServletRequest request, HttpServletResponse response) {
		if (!IdUiViewPermission.PermTypeEnum.hasEditPerm(uiViewPermission.getPerm())) throw new NoticeException("没有操作权限");

		SkipRangeDTO skipRangeDTO = null;
		try (InputStream in = request.getInputStream()) {
			skipRangeDTO = Json.parseObject(in,SkipRangeDTO.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		Assert.assertNotBlank(skipRangeDTO.getCategory(), "category is empty");

		// skipNum must lie in 1..10000; a null skipNum throws on unboxing in the comparison below.
		int maxSkipNum = 10000;

		if (skipRangeDTO.getSkipNum() > maxSkipNum) throw new NoticeException("跳过的区间不能大于 " + maxSkipNum);

		if (skipRangeDTO.getSkipNum() <= 0) throw new NoticeException("跳过的区间数量必须大于 0");

		String category = skipRangeDTO.getCategory();

		IdPO idPO = jdbcIdDao.findByCategory(category);

		// The DAO lookup only confirms the category exists; the generator itself comes from
		// IdUtil.
		if (idPO == null) throw new IllegalArgumentException("找不到 category : " + category);

		IdGenerate idGenerate = IdUtil.createCategory(category);

		if (idGenerate instanceof JdbcIdGenerate) {
			return ((JdbcIdGenerate) idGenerate).readRangeByFixStep(skipRangeDTO.getSkipNum());
		}

		// Any generator type other than JdbcIdGenerate ends here with a RuntimeException.
		throw new RuntimeException("未实现");
	}
}
