-- The two tables of the config centre under their default names, as JdbcDao asks for them; created only when missing.
CREATE TABLE IF NOT EXISTS `t_env_config` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `key` varchar(128) NOT NULL COMMENT '配置的key',
  `value` text NOT NULL COMMENT '配置的内容',
  `edit_num` int(11) NOT NULL COMMENT '编辑的次数',
  `remark` varchar(256) NOT NULL COMMENT '备注信息',
  `create_time` datetime NOT NULL COMMENT '创建时间',
  `create_by` varchar(40) NOT NULL COMMENT '创建人',
  `update_time` datetime NOT NULL COMMENT '修改时间',
  `update_by` varchar(40) NOT NULL COMMENT '修改人',
  PRIMARY KEY (`id`),
  UNIQUE KEY `key_index` (`key`),
  KEY `update_time_index` (`update_time`)
)  DEFAULT CHARSET=utf8mb4 COMMENT='环境配置表，系统环境配置'
;

CREATE TABLE IF NOT EXISTS `t_env_config_history` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `config_id` int(11) NOT NULL COMMENT '对应配置表的主键',
  `key` varchar(128) NOT NULL COMMENT '配置的key',
  `value` text NOT NULL COMMENT '历史配置的value',
  `remark` varchar(256) NOT NULL COMMENT '历史的备注信息',
  `history_user` varchar(20) NOT NULL COMMENT '历史版本的创建人',
  `history_time` datetime DEFAULT NULL COMMENT '历史版本的时间',
  `create_time` datetime DEFAULT NULL COMMENT '本条记录的创建时间',
  PRIMARY KEY (`id`),
  KEY `config_id_index` (`config_id`),
  KEY `create_time_index` (`create_time`),
  KEY `history_time_index` (`history_time`)
)  DEFAULT CHARSET=utf8mb4 COMMENT='历史配置表'
;
